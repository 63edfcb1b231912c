/*
 * Renders each directions step as a small item with an icon, plus a duration label for steps that
 * have a polyline. Walking steps show approximate minutes, and other steps show a formatted
 * duration with the line's short name. Every item view uses the adapter as its click listener,
 * which forwards to OnItemClickListener without a position.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusRouteDesignRecyclerAdapter extends RecyclerView.Adapter<BusRouteDesignRecyclerAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Stays null until set, and clicks are ignored while it is null.
     */
    private OnItemClickListener mOnItemClickListener = null;
    private ArrayList<Step> steps;

    public BusRouteDesignRecyclerAdapter(ArrayList<Step> steps) {
        this.steps = steps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item, parent, false);

        // One listener instance serves all items, so onClick cannot tell which item was tapped.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick();
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null polyline shows only the directions icon and hides the text; the other branches
        // make the text visible again for recycled holders.
        if (steps.get(position).polyline == null) {
            holder.img.setImageResource(R.drawable.ic_directions_to3);
            holder.text.setVisibility(View.GONE);
        } else {


            if (steps.get(position).travel_mode.equals("WALKING")) {
                // The division rounds down and a zero result is raised to 1, so a duration value
                // of 45 gives 0 and is shown as 1 minute.
                int idx = steps.get(position).duration.value / 60;
                idx = idx == 0 ? 1 : idx;
                holder.img.setImageResource(R.drawable.ic_directions_walk);
                holder.text.setText(holder.text.getContext().getString(R.string.unit_about_mins, (idx)));
                holder.text.setVisibility(View.VISIBLE);
            } else {
                // Non-walking steps read transit_details.line.short_name, so they must carry
                // transit details.
                int idx = steps.get(position).duration.value / 60;
                idx = idx == 0 ? 1 : idx;
                holder.img.setImageResource(R.drawable.transport_bus);
                holder.text.setText(holder.text.getContext().getString(R.string.str_minute_number, setTimeFormat(holder.text, idx), steps.get(position).transit_details.line.short_name));
                holder.text.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Uses the same thresholds as BusRouteDesignAdapter.setTimeFormat and takes the TextView only
     * to reach a Context; for example, 90 gives 1 hour 30 minutes.
     */
    private String setTimeFormat(TextView tv, int mins) {

        if (mins / 60 >= 24) {
            return tv.getContext().getString(R.string.unit_day_hour_mins, mins / 60 / 24, mins / 60 % 24, mins % 60);
        } else if (mins >= 60) {
            return tv.getContext().getString(R.string.unit_hour_mins, (mins / 60), (mins % 60));
        } else {
            return tv.getContext().getString(R.string.unit_mins, mins);
        }
    }

    public interface OnItemClickListener {
        void onItemClick();
    }

    /**
     * This inner class looks up both views once when it is created, and onBindViewHolder then only
     * sets their contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            text = (TextView) itemView.findViewById(R.id.text);

        }
    }


}

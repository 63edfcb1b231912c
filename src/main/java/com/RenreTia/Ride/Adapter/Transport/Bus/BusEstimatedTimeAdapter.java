/*
 * Renders a list of bus stops whose rows cannot be clicked. Each row shows a direction label and
 * an arrival-time box, and the box's text and background come from the stop's StopStatus and
 * EstimateTime. getView inflates or reuses a row and stores its ViewHolder in the shared holder
 * field. findView then fills that holder and setText writes into it, so both must run in that
 * order after holder is assigned. setDirection only changes the colour used for minute-and-second
 * estimates, and it takes effect on rows bound after the call because it does not redraw the list
 * itself.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.Stop;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusEstimatedTimeAdapter extends ArrayAdapter<Stop> {
    /**
     * Chooses an orange rather than a green background for estimates of 31 seconds up to just
     * under an hour.
     */
    private boolean isBack;
    /**
     * This is the same list handed to the superclass, and setText reads items from it by position.
     */
    private ArrayList<Stop> time;
    /**
     * Holds the row being bound; every getView reassigns it, and findView and setText read it.
     */
    private ViewHolder holder;

    public BusEstimatedTimeAdapter(Context context, ArrayList<Stop> gList, boolean isBack) {
        super(context, R.layout.transport_mrt_arrive_time_layout, gList);
        time = gList;
        this.isBack = isBack;
    }

    public void setDirection(boolean isBack) {
        this.isBack = isBack;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater LayoutInflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        // A new row gets a fresh ViewHolder attached as its tag, and a recycled row recovers its
        // own, so each holder belongs to one row view.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.inflate(R.layout.transport_mrt_arrive_time_layout, parent, false);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The views are looked up again on every bind, reused rows included, before any text is
        // set.
        findView(view);
        setText(position);

        return view;
    }

    private void findView(View view) {
        holder.stationtext_layout = (LinearLayout) view.findViewById(R.id.stationtext_layout);
        holder.timetext_layout = (LinearLayout) view.findViewById(R.id.timetext_layout);
        holder.stationtext = (TextView) view.findViewById(R.id.stationtext);
        holder.timetext = (TextView) view.findViewById(R.id.timetext);
    }

    private void setText(int position) {
        // The station background and text colour are reset on every bind because a recycled row
        // may keep styling from its previous item.
        holder.stationtext_layout.setBackgroundResource(0);
        holder.stationtext.setText(time.get(position).DirectionText);
        holder.stationtext.setTextColor(Color.BLACK);

        // Statuses 0 to 4 each show a fixed message on a gray box, and any other value falls
        // through to the numeric estimate.
        switch (time.get(position).StopStatus) {
            case 0:
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.not_available_yet));
                break;
            case 1:
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.not_start_yet));
                break;
            case 2:
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.not_stop_traffic_control));
                break;
            case 3:
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.last_bus_passed));
                break;
            case 4:
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.not_operating_today));
                break;
            default:
                // For example, EstimateTime 3725 gives 3725 / 3600 = 1 hour and 3725 / 60 % 60 = 2
                // minutes on a blue box.
                if (time.get(position).EstimateTime >= 3600) {
                    holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_blue);
                    holder.timetext.setText(getContext().getString(R.string.unit_hour_min, time.get(position).EstimateTime / 3600, time.get(position).EstimateTime / 60 % 60)
                                                  );
                } else if (time.get(position).EstimateTime <= 30) {
                    // Reached when EstimateTime is 30 or less, zero and negative values included,
                    // and shows the coming-soon text on red.
                    holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red);
                    holder.timetext.setText(getContext().getString(R.string.coming_soon));
                } else {
                    holder.timetext_layout.setBackgroundResource(isBack ? R.drawable.rectangle_orange11 : R.drawable.rectangle_green2);
                    // For example, 125 seconds gives 125 / 60 = 2 minutes and 125 % 60 = 5
                    // seconds.
                    holder.timetext.setText(getContext().getString(R.string.unit_min_sec, (time.get(position).EstimateTime / 60),
                                                                   (time.get(position).EstimateTime % 60)));
                }
                break;
        }
    }

    /**
     * Caches the four views of one row layout; being static, it keeps no reference to the adapter.
     */
    static class ViewHolder {
        private LinearLayout stationtext_layout, timetext_layout;
        private TextView stationtext, timetext;
    }
}

/*
 * Lists the stops of a bus route. Each row shows a numbered, language-dependent stop name, a star
 * icon set from isLove, and an arrival-time box driven by StopStatus and EstimateTime. The
 * constructor reads the language once. getView then reuses or inflates a row, fills the shared
 * holder through findView, writes text through setText, tints the whole row from StopSequence and
 * wires the star to the AdapterListener. A listener must be set before any star is tapped, because
 * the click handler calls it directly.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.Stop;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusEstimatedTimeAdapter2 extends ArrayAdapter<Stop> {
    /**
     * Holds the row being bound; getView assigns it before findView and setText read it.
     */
    private ViewHolder holder;
    /**
     * Assigned only in the constructor, so a later language change needs a new adapter.
     */
    private String language;
    /**
     * Receives star taps as AdapterReturn(true, position).
     */
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public BusEstimatedTimeAdapter2(Context context, ArrayList<Stop> gList) {
        super(context, R.layout.transport_bus_extimated_time_layout, gList);
        // Any exception from the settings lookup falls back to "zh", which selects the Zh_tw stop
        // names.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }

    }


    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater LayoutInflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.inflate(R.layout.transport_bus_extimated_time_layout, parent, false);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view);
        setText(position);

        // StopSequence -1 gives a light gray row and -2 a fixed hex colour. Every other value
        // resets the row to transparent, so a recycled row drops an earlier tint.
        if (getItem(position).StopSequence == -1) {
            view.setBackgroundColor(Color.LTGRAY);
        } else if (getItem(position).StopSequence == -2) {
            view.setBackgroundColor(Color.parseColor("#F6C101"));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        // The handler is replaced on every bind so a recycled row reports its current position.
        holder.love_btn.setOnClickListener(v -> adapterListener.AdapterReturn(true, position));
        return view;
    }

    private void findView(View view) {
        holder.love_btn = (ImageView) view.findViewById(R.id.love_btn);
        holder.stop_text = (TextView) view.findViewById(R.id.stop_text);
        holder.timetext = (TextView) view.findViewById(R.id.timetext);
        holder.timetext_layout = (LinearLayout) view.findViewById(R.id.timetext_layout);
    }

    private void setText(int position) {
        // isLove items get the filled star and all others get the alternate icon.
        holder.love_btn.setImageResource(getItem(position).isLove ? R.drawable.transport_star_icon : R.drawable.transport_star_icon4);
        // Numbering is one-based from the list position, so position 0 named X shows "1.X". Any
        // language code containing "zh" picks Zh_tw and every other code picks En.
        holder.stop_text.setText(String.format("%d.%s", position + 1, language.contains("zh") ? getItem(position).StopName.Zh_tw : getItem(position).StopName.En));
        // Gray is applied first as the default, and only the numeric-estimate branch replaces it.
        holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);

        // The cases are ordered differently from BusEstimatedTimeAdapter, but each status from 0
        // to 4 maps to the same message string.
        switch (getItem(position).StopStatus) {
            case 1:
                holder.timetext.setText(getContext().getString(R.string.not_start_yet));
                break;
            case 2:
                holder.timetext.setText(getContext().getString(R.string.not_stop_traffic_control));
                break;
            case 3:
                holder.timetext.setText(getContext().getString(R.string.last_bus_passed));
                break;
            case 4:
                holder.timetext.setText(getContext().getString(R.string.not_operating_today));
                break;
            case 0:
                holder.timetext.setText(getContext().getString(R.string.not_available_yet));
                break;
            default:
                // The thresholds match BusEstimatedTimeAdapter: 3600 or more shows hours and
                // minutes in blue, 30 or less shows coming soon in red, and values in between show
                // minutes and seconds in green.
                if (getItem(position).EstimateTime >= 3600) {
                    holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_blue);
                    holder.timetext.setText(getContext().getString(R.string.unit_hour_min, getItem(position).EstimateTime / 3600, getItem(position).EstimateTime / 60 % 60)
                                                  );
                } else if (getItem(position).EstimateTime <= 30) {
                    holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red);
                    holder.timetext.setText(getContext().getString(R.string.coming_soon));
                } else {
                    holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_green2);
                    // For example, 95 seconds gives 1 minute and 35 seconds.
                    holder.timetext.setText(getContext().getString(R.string.unit_min_sec, (getItem(position).EstimateTime / 60),
                                                                   (getItem(position).EstimateTime % 60)));
                }
                break;
        }
    }

    private static class ViewHolder {
        private LinearLayout timetext_layout;
        private ImageView love_btn;
        private TextView stop_text, timetext;
    }

    /**
     * The host implements this to handle star taps; this adapter only ever passes true for
     * isStart.
     */
    public interface AdapterListener {
        void AdapterReturn(boolean isStart, int position);
    }

}

/*
 * Lists the transit steps of a directions result. Each row shows an arrival headline, the line
 * name and operator, the boarding and alighting stops, and the stop count with a formatted
 * duration. getView reuses or inflates a row, fills the shared holder with findView, writes it
 * with show, and binds the boarding and alighting texts to the AdapterListener. The headline
 * depends on stopStatus and remainingStation, and when a count is shown, showRemainingStopNum
 * draws it in black with a red span. Stop names use name when the language contains "zh", and
 * otherwise nameEn unless it is empty.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusRouteDesignAdapter extends ArrayAdapter<Step> {
    /**
     * This is the same list as the superclass's, and show reads from both it and getItem for the
     * same position.
     */
    private ArrayList<Step> steps;
    private ViewHolder holder;
    /**
     * Created once and attached to each new SpannableStringBuilder in showRemainingStopNum.
     */
    private ForegroundColorSpan redSpan;
    /**
     * Read once at construction and checked for "zh" on every bind.
     */
    private String language;
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public BusRouteDesignAdapter(Context context, ArrayList<Step> dataList) {
        super(context, R.layout.bus_route_design_layout, dataList);
        steps = dataList;
        language = DataManager.getInstance().getSP().getLanguage();
        redSpan = new ForegroundColorSpan(Color.RED);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater LayoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.inflate(R.layout.bus_route_design_layout, parent, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        findView(view);
        show(position);
        // The start text reports AdapterReturn(true, position) and the stop text reports false;
        // both are re-set on each bind for the current position.
        holder.start.setOnClickListener(v -> adapterListener.AdapterReturn(true, position));
        holder.stop.setOnClickListener(v -> adapterListener.AdapterReturn(false, position));
        return view;
    }

    private void findView(View view) {
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.line = (TextView) view.findViewById(R.id.line);
        holder.operator = (TextView) view.findViewById(R.id.operator);
        holder.start = (TextView) view.findViewById(R.id.start);
        holder.through = (TextView) view.findViewById(R.id.through);
        holder.stop = (TextView) view.findViewById(R.id.stop);
    }

    private void show(int position) {
        // Reset to white on every bind because showRemainingStopNum switches the title to black.
        holder.title.setTextColor(Color.WHITE);
        // For statuses 1, 3 and 5, a remainingStation of -1 selects the status text or time and
        // any other value shows the stop count. Statuses outside 0 to 5 show the loading text.
        switch (getItem(position).stopStatus) {
            case 0:
                holder.title.setText(getContext().getString(R.string.not_available_yet));
                break;
            case 1:
                if (getItem(position).remainingStation == -1) {
                    holder.title.setText(getContext().getString(R.string.not_start_yet));
                } else {
                    showRemainingStopNum(position);
                }
                break;
            case 2:
                holder.title.setText(getContext().getString(R.string.not_stop_traffic_control));
                break;
            case 3:
                if (getItem(position).remainingStation == -1) {
                    holder.title.setText(getContext().getString(R.string.last_bus_passed));
                } else {
                    showRemainingStopNum(position);
                }
                break;
            case 4:
                holder.title.setText(getContext().getString(R.string.not_operating_today));
                break;
            case 5:
                if (getItem(position).remainingStation == -1) {
                    if (getItem(position).time >= 3600) {
                        // For example, time 4000 gives 4000 / 3600 = 1 hour and 4000 / 60 % 60 = 6
                        // minutes.
                        holder.title.setText(getContext().getString(R.string.num_arrival_time_hour, getItem(position).time / 3600, getItem(position).time / 60 % 60));
                    } else if (steps.get(position).time <= 30) {
                        holder.title.setText(getContext().getString(R.string.coming_soon));
                    } else {
                        // For example, time 200 gives 3 minutes and 20 seconds.
                        holder.title.setText(getContext().getString(R.string.num_arrival_time_min, getItem(position).time / 60, getItem(position).time % 60));
                    }
                } else {
                    showRemainingStopNum(position);
                }
                break;
            default:
                holder.title.setText(getContext().getString(R.string.loading));
                break;
        }
        // Each step needs transit_details with a line, and agencies needs at least one element or
        // indexing [0] throws.
        holder.line.setText(steps.get(position).transit_details.line.short_name);
        holder.operator.setText(steps.get(position).transit_details.line.agencies[0].name);
        if (language.contains("zh")) {
            holder.start.setText(getContext().getString(R.string.str_get_on, steps.get(position).transit_details.departure_stop.name));
        } else {
            // An empty nameEn falls back to name for the boarding stop.
            if (steps.get(position).transit_details.departure_stop.nameEn.length() > 0)
                holder.start.setText(getContext().getString(R.string.str_get_on, steps.get(position).transit_details.departure_stop.nameEn));
            else
                holder.start.setText(getContext().getString(R.string.str_get_on, steps.get(position).transit_details.departure_stop.name));
        }
        // duration.value is divided by 60 to give whole minutes for setTimeFormat, so 150 becomes
        // 2.
        holder.through.setText(getContext().getString(R.string.unit_require_stop_about, steps.get(position).transit_details.num_stops, setTimeFormat(steps.get(position).duration.value / 60)));
        if (language.contains("zh")) {
            holder.stop.setText(getContext().getString(R.string.str_get_off, steps.get(position).transit_details.arrival_stop.name));
        } else {
            // An empty nameEn falls back to name for the alighting stop.
            if (steps.get(position).transit_details.arrival_stop.nameEn.length() > 0)
                holder.stop.setText(getContext().getString(R.string.str_get_off, steps.get(position).transit_details.arrival_stop.nameEn));
            else
                holder.stop.setText(getContext().getString(R.string.str_get_off, steps.get(position).transit_details.arrival_stop.name));
        }
    }

    /**
     * Only reached when remainingStation is not -1; a value of zero shows the terminal notice
     * instead of a count.
     */
    private void showRemainingStopNum(int position) {
        SpannableStringBuilder ssb;
        holder.title.setTextColor(Color.BLACK);
        // Highlight the stop count (or the terminal notice) in red at fixed offsets per language
        if (getItem(position).remainingStation != 0) {
            ssb = new SpannableStringBuilder(getContext().getString(R.string.num_bus_end_station, getItem(position).remainingStation));
            if (language.contains("zh")) {
                // The span starts at offset 9 in Chinese and 0 otherwise, and covers one character
                // for counts up to 9 and two above that. These offsets must match where the number
                // sits in each translation of the string resource.
                ssb.setSpan(redSpan, 9, getItem(position).remainingStation > 9 ? 11 : 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.setSpan(redSpan, 0, getItem(position).remainingStation > 9 ? 2 : 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            ssb = new SpannableStringBuilder(getContext().getString(R.string.nearing_the_bus_terminal));
            if (language.contains("zh")) {
                // Colours from a fixed offset to the end, so rewording the resource shifts which
                // characters turn red.
                ssb.setSpan(redSpan, 8, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.setSpan(redSpan, 21, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.title.setText(ssb);
    }

    /**
     * Formats minutes as days, hours and minutes from 1440 up, as hours and minutes from 60, and
     * as minutes otherwise. For example, 1500 gives 1 day 1 hour 0 minutes and 75 gives 1 hour 15
     * minutes.
     */
    private String setTimeFormat(int mins) {

        if (mins / 60 >= 24) {
            return getContext().getString(R.string.unit_day_hour_mins, mins / 60 / 24, mins / 60 % 24, mins % 60);
        } else if (mins >= 60) {
            return getContext().getString(R.string.unit_hour_mins, (mins / 60), (mins % 60));
        } else {
            return getContext().getString(R.string.unit_mins, mins);
        }
    }

    /**
     * The host handles taps here: isStart is true for the boarding text and false for the
     * alighting text.
     */
    public interface AdapterListener {
        void AdapterReturn(boolean isStart, int position);
    }

    private static class ViewHolder {
        private TextView title, line, operator, start, through, stop;
    }

}

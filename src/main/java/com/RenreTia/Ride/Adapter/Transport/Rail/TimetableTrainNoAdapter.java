/*
 * Turns a list of StopTime entries into rail timetable rows, one row per stop, and none of the
 * rows can be clicked. getView inflates a new row or reuses one and sets the shared holder field
 * from that row's tag. It then looks up the row's views and fills them through setText. findView
 * and setText both work through holder, so they must run only after getView has set it. The
 * display language is read once when the adapter is built, and it picks the Zh_tw or En station
 * name.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TimetableTrainNoAdapter extends ArrayAdapter<StopTime> {

    private ViewHolder holder;
    /**
     * Read once at construction, so a later language change shows only in a newly built adapter;
     * any language string containing "zh" selects Zh_tw.
     */
    private String language = DataManager.getInstance().getLanguage();

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position marks all rows as disabled, so the list does not
        // treat them as clickable.
        return false;
    }

    //Constructor
    public TimetableTrainNoAdapter(Context context, ArrayList<StopTime> list) {
        super(context, R.layout.rail_live_board_layout2, list);
    }

    //putData
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        LayoutInflater Inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {

            // A new row gets a fresh holder stored as its tag, so a recycled row can get its
            // holder back in the else branch.
            holder = new ViewHolder();
            convertView = Inflater.inflate(R.layout.rail_live_board_layout2, parent, false);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //findViewById
        findView(convertView);

        //setText
        setText(position);

        // Return the completed view to render on screen
        return convertView;
    }

    static class ViewHolder {
        TextView station;
        TextView arrival_time;
        TextView departure_time;
        LinearLayout stationLayout;
    }

    private void findView(View convertView) {
        // Runs on every getView call, even for recycled rows, so the four views are looked up
        // again each time.
        holder.station = (TextView) convertView.findViewById(R.id.station);
        holder.arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
        holder.departure_time = (TextView) convertView.findViewById(R.id.departure_time);
        holder.stationLayout = (LinearLayout) convertView.findViewById(R.id.stationLayout);
    }

    private void setText(int position) {
        // Numbers rows from 1 and pads to two digits: position 0 gives "01." and position 11 gives
        // "12."; from position 99 on, the number grows to three digits.
        holder.station.setText(String.format("%02d.%s", position + 1, language.contains("zh") ? getItem(position).StationName.Zh_tw : getItem(position).StationName.En));
        // A StopSequence of 0 gets a white background; any other value gets the yellow one.
        if (getItem(position).StopSequence == 0) {
            holder.stationLayout.setBackgroundColor(Color.WHITE);
        } else {
            holder.stationLayout.setBackgroundColor(Color.parseColor("#F6C101"));
        }
        // A null time shows a dash in place of an empty cell.
        if (getItem(position).DepartureTime != null) {
            holder.arrival_time.setText(getItem(position).DepartureTime);
        } else {
            holder.arrival_time.setText("-");
        }
        // Statuses -3 to 0 map to fixed labels and backgrounds; every other value, whether
        // positive or below -3, falls to the default and is passed as the argument of
        // unit_late_min, so 7 formats that string with 7.
        switch (getItem(position).status) {
            case -3:
                holder.departure_time.setBackgroundResource(R.drawable.rectangle_gray);
                holder.departure_time.setText(getContext().getString(R.string.no_data));
                break;
            case -2:
                holder.departure_time.setBackgroundResource(R.drawable.rectangle_gray);
                holder.departure_time.setText(getContext().getString(R.string.departed));
                break;
            case -1:
                holder.departure_time.setBackgroundResource(R.drawable.rectangle_green2);
                holder.departure_time.setText(getContext().getString(R.string.normal));
                break;
            case 0:
                holder.departure_time.setBackgroundResource(R.drawable.rectangle_green);
                holder.departure_time.setText(getContext().getString(R.string.on_time));
                break;
            default: {
                holder.departure_time.setBackgroundResource(R.drawable.rectangle_red2);
                holder.departure_time.setText(getContext().getString(R.string.unit_late_min, getItem(position).status));
            }
        }
    }
}

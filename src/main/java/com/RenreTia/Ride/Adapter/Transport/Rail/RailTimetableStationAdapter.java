/*
 * Binds daily station-timetable results into rows of rail_live_board_layout, each with a train
 * label and number, an origin-destination line and the departure time as given. A row whose
 * StationID is "select" gets a highlighted background. getView inflates or reuses a row, then
 * findView fills the shared holder field and setText writes into it, so the two calls must run in
 * that order for the same row.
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

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyTimetableStationRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class RailTimetableStationAdapter extends ArrayAdapter<DailyTimetableStationRes.Result> {
    private ViewHolder holder;
    /**
     * Read once in the constructor, so a later language change shows only in a newly built
     * adapter.
     */
    private String language;

    public RailTimetableStationAdapter(Context context, ArrayList<DailyTimetableStationRes.Result> stationArrayList) {
        super(context, R.layout.rail_live_board_layout, stationArrayList);
        language = DataManager.getInstance().getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.rail_live_board_layout, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);

        setText(position);

        return convertView;
    }

    private void findView(View convertView) {
        holder.layout = convertView.findViewById(R.id.layout);
        holder.class_text = convertView.findViewById(R.id.class_text);
        holder.direction = convertView.findViewById(R.id.direction);
        holder.time_text = convertView.findViewById(R.id.time_text);
    }

    private void setText(int position) {
        // The else branch matters because recycled rows keep their old background; without
        // resetting to white, a highlighted row would pass its color to whatever item reuses it.
        if ("select".equals(getItem(position).StationID)){
            holder.layout.setBackgroundColor(Color.parseColor("#F6C101"));
        }else {
            holder.layout.setBackgroundColor(Color.WHITE);
        }

        holder.class_text.setBackgroundResource(R.drawable.rectangle_orange2);
        // Direction "1" gives white label text and any other value black; Direction must be
        // non-null or equals throws.
        holder.class_text.setTextColor(getItem(position).Direction.equals("1") ? Color.WHITE : Color.BLACK);
        holder.class_text.setText(getContext().getString(R.string.train_thsr) + "\n" + getItem(position).TrainNo);
        // Both names must be present, otherwise a dash is shown; a language containing "zh" picks
        // the Zh_tw names, any other the En names.
        if (getItem(position).StartingStationName != null && getItem(position).EndingStationName != null) {

            if (language.contains("zh")) {
                holder.direction.setText(getItem(position).StartingStationName.Zh_tw + "-" + getItem(position).EndingStationName.Zh_tw);
            } else {
                holder.direction.setText(getItem(position).StartingStationName.En + "-" + getItem(position).EndingStationName.En);
            }
        } else {
            holder.direction.setText("-");
        }
        // Clears any background drawable the layout gives the time cell; the time is shown exactly
        // as delivered, with no countdown.
        holder.time_text.setBackgroundResource(0);
        holder.time_text.setTextColor(Color.parseColor("#000000"));
        holder.time_text.setText(getItem(position).DepartureTime);
    }

    static class ViewHolder {
        TextView class_text;
        TextView direction;
        TextView time_text;
        LinearLayout layout;
    }
}

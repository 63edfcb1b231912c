/*
 * Shows one timetable card per string in a ListView, where each string packs a label and twelve
 * departure times as comma-separated fields. getView assigns the shared holder field, findView
 * binds all fourteen TextViews into it, and setText splits the row string and writes the fields
 * into them, so these steps run in that order for each row. Rows are disabled, so the list
 * displays them without click handling.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusStationTimeTableAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Holds the list passed to the constructor; setText reads rows from it by position.
     */
    private ArrayList<String> times;
    /**
     * Refers to the holder of the row being bound; every getView call overwrites it.
     */
    private BusStationTimeTableAdapter.ViewHolder holder;

    public BusStationTimeTableAdapter(Context context, ArrayList<String> bus_timetables) {
        super(context, R.layout.bus_timetable_layout, bus_timetables);
        this.context = context;
        this.times = bus_timetables;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            holder = new BusStationTimeTableAdapter.ViewHolder();
            view = inflater.inflate(R.layout.bus_timetable_layout, parent, false);
            view.setTag(holder);
        } else {
            holder = (BusStationTimeTableAdapter.ViewHolder) view.getTag();
        }
        findView(view);
        setText(position);
        return view;
    }

    static class ViewHolder {

        private TextView title;
        private TextView title2;
        private TextView weekday_first1;
        private TextView weekday_first2;
        private TextView weekday_first3;
        private TextView weekday_last1;
        private TextView weekday_last2;
        private TextView weekday_last3;
        private TextView holiday_first1;
        private TextView holiday_first2;
        private TextView holiday_first3;
        private TextView holiday_last1;
        private TextView holiday_last2;
        private TextView holiday_last3;

    }

    private void findView(View view) {

        holder.title = view.findViewById(R.id.title);
        holder.title2 = view.findViewById(R.id.title2);

        holder.weekday_first1 = view.findViewById(R.id.weekday_first1);
        holder.weekday_first2 = view.findViewById(R.id.weekday_first2);
        holder.weekday_first3 = view.findViewById(R.id.weekday_first3);
        holder.weekday_last1 = view.findViewById(R.id.weekday_last1);
        holder.weekday_last2 = view.findViewById(R.id.weekday_last2);
        holder.weekday_last3 = view.findViewById(R.id.weekday_last3);

        holder.holiday_first1 = view.findViewById(R.id.holiday_first1);
        holder.holiday_first2 = view.findViewById(R.id.holiday_first2);
        holder.holiday_first3 = view.findViewById(R.id.holiday_first3);
        holder.holiday_last1 = view.findViewById(R.id.holiday_last1);
        holder.holiday_last2 = view.findViewById(R.id.holiday_last2);
        holder.holiday_last3 = view.findViewById(R.id.holiday_last3);

    }

    private void setText(int position) {

        // The string needs at least thirteen fields: index 0 is the label shown in both titles, 1
        // to 6 fill the weekday views, and 7 to 12 fill the holiday views. Fewer fields throw
        // ArrayIndexOutOfBoundsException. Because split drops trailing empty fields, an empty last
        // time also shortens the array.
        String[] time = times.get(position).split(",");

        // Both headers append the same field 0 in parentheses after their localized prefix.
        holder.title.setText(getContext().getString(R.string.departure_info_weekday) +"(" + time[0] + ")");
        holder.title2.setText( getContext().getString(R.string.departure_info_holiday) +"(" + time[0]+ ")");

        // Within each group of six, the first three fields go to the first1 to first3 views and
        // the next three go to last1 to last3.
        holder.weekday_first1.setText(time[1]);
        holder.weekday_first2.setText(time[2]);
        holder.weekday_first3.setText(time[3]);
        holder.weekday_last1.setText(time[4]);
        holder.weekday_last2.setText(time[5]);
        holder.weekday_last3.setText(time[6]);

        holder.holiday_first1.setText(time[7]);
        holder.holiday_first2.setText(time[8]);
        holder.holiday_first3.setText(time[9]);
        holder.holiday_last1.setText(time[10]);
        holder.holiday_last2.setText(time[11]);
        holder.holiday_last3.setText(time[12]);

    }

    /**
     * Returning false for every position makes each row non-clickable and non-selectable.
     */
    public boolean isEnabled(int position) {
        return false;
    }


}

/*
 * Renders high-speed rail live-board rows from daily station-timetable results, each with a
 * southbound or northbound label, an origin-destination line and a departure cell. getView reuses
 * or inflates a row, then findView and setText work through the shared holder field, so they must
 * run in that order for the same row. setText compares the HH:mm departure against the current
 * Taipei clock on today's date and picks a red, gray or green cell. Rows are disabled.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyTimetableStationRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class THSRLiveBoardAdapter extends ArrayAdapter<DailyTimetableStationRes.Result> {

    private ViewHolder holder;
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
    /**
     * Taken when the adapter is created; a language containing "zh" later selects Zh_tw station
     * names, anything else En.
     */
    private String language = DataManager.getInstance().getSP().getLanguage();

    public THSRLiveBoardAdapter(Context context, ArrayList<DailyTimetableStationRes.Result> stationArrayList) {

        super(context, R.layout.rail_live_board_layout, stationArrayList);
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

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so items show no selection highlight and are not clickable.
        return false;
    }

    private void findView(View convertView) {
        holder.class_text = convertView.findViewById(R.id.class_text);
        holder.direction = convertView.findViewById(R.id.direction);
        holder.time_text = convertView.findViewById(R.id.time_text);
    }

    private void setText(int position) {
        holder.class_text.setBackgroundResource(R.drawable.rectangle_orange2);

        // Direction "0" gives the south label with black text; any other value gives the north
        // label with white text.
        if (getItem(position).Direction.equals("0")) {
            holder.class_text.setText(getContext().getString(R.string.train_south) + "\n" + getItem(position).TrainNo);
            holder.class_text.setTextColor(Color.BLACK);
        } else {
            holder.class_text.setText(getContext().getString(R.string.train_north) + "\n" + getItem(position).TrainNo);
            holder.class_text.setTextColor(Color.WHITE);
        }

        if (getItem(position).StartingStationName != null && getItem(position).EndingStationName != null) {
            if (language.contains("zh")) {
                holder.direction.setText(getItem(position).StartingStationName.Zh_tw + "-" + getItem(position).EndingStationName.Zh_tw);
            } else {
                holder.direction.setText(getItem(position).StartingStationName.En + "-" + getItem(position).EndingStationName.En);
            }
        } else {
            holder.direction.setText("-");
        }

        // Today's Taipei date is joined with the departure hour and minute; set keeps the seconds
        // and milliseconds of now, so the difference below counts whole minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH);
        int Day = calendar.get(Calendar.DATE);
        long currentTimeInMillis = calendar.getTimeInMillis();

        // DepartureTime is read as HH:mm, characters 0-1 for the hour and 3-4 for the minute, so
        // "08:05" yields 8 and 5; a shorter or non-numeric value throws.
        int Hour = Integer.parseInt(getItem(position).DepartureTime.substring(0, 2));
        int Minute = Integer.parseInt(getItem(position).DepartureTime.substring(3, 5));
        calendar.set(Year, Month, Day, Hour, Minute);

        long timeInMillis = calendar.getTimeInMillis();
        long result = timeInMillis - currentTimeInMillis;

        // Example: at 10:29:45 a 10:30 departure makes the calendar 10:30:45, so result is 60000
        // and the coming-soon text shows. At 10:30:20 result is 0 and the inbound text shows. From
        // 10:31 on it is -60000 or less, and the gray departed cell shows.
        if (result <= 60000) {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_red);
            //進站中 => 未到站
            if (result > 0) {
                holder.time_text.setText(getContext().getString(R.string.coming_soon));
                //正進站 => 未到站 ~ 結束前1分鐘
            } else if (result > -59999) {
                holder.time_text.setText(getContext().getString(R.string.inbound));
                //已離站
            } else {
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText(getContext().getString(R.string.departed));
            }
        } else {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_green2);
            // More than a minute ahead the cell is green with a zero-padded time, so hour 9 and
            // minute 5 read "09 : 05".
            holder.time_text.setText(String.format(Locale.TAIWAN, "%02d : %02d", Hour, Minute));
        }
    }

    private static class ViewHolder {
        private TextView class_text;
        private TextView direction;
        private TextView time_text;
    }
}

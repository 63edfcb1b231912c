/*
 * Renders conventional rail live-board rows, each with a train-type label and number, a
 * destination line and a departure cell that adds the reported delay. getView reuses or inflates a
 * row, then findView and setText work through the shared holder field, so they must run in that
 * order for the same row. setText overwrites the calendar, date and time fields on every call, so
 * they carry nothing from one row to the next. Rows are disabled and cannot be selected.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.TRALiveBoard.TRALiveBoardRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TRALiveBoardAdapter extends ArrayAdapter<TRALiveBoardRes.Result> {

    private ViewHolder holder;
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
    private Calendar calendar;
    private int year;
    private int month;
    private int day;
    private long currentTimeInMillis;
    private int Hour;
    private int Minute;
    private long timeInMillis;
    /**
     * Set by the train-type checks in setText and used only within that same call.
     */
    String trainName;
    private SpannableString directionText;

    public TRALiveBoardAdapter(Context context, ArrayList<TRALiveBoardRes.Result> liveResultList) {

        super(context, R.layout.rail_live_board_layout, liveResultList);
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
        return false;
    }

    private void findView(View convertView) {
        holder.class_text = convertView.findViewById(R.id.class_text);
        holder.direction = convertView.findViewById(R.id.direction);
        holder.time_text = convertView.findViewById(R.id.time_text);
    }

    private void setText(int position) {
        // TrainTypeName.Zh_tw is tested for substrings in the order shown, and the first match
        // sets both the label color and the name. A type matching none falls through to the green
        // train_local label. Zh_tw must be non-null.
        if (getItem(position).TrainTypeName.Zh_tw.contains("太魯閣")) {
            holder.class_text.setBackgroundResource(R.drawable.rectangle_red);
            trainName = getContext().getString(R.string.train_taroko);
        } else {
            if (getItem(position).TrainTypeName.Zh_tw.contains("普悠瑪")) {
                holder.class_text.setBackgroundResource(R.drawable.rectangle_red);
                trainName = getContext().getString(R.string.train_puyuma);
            } else {
                if (getItem(position).TrainTypeName.Zh_tw.contains("自強")) {
                    holder.class_text.setBackgroundResource(R.drawable.rectangle_blue);
                    trainName = getContext().getString(R.string.train_tc_ltd_exp);
                } else {
                    if (getItem(position).TrainTypeName.Zh_tw.contains("莒光")) {
                        holder.class_text.setBackgroundResource(R.drawable.rectangle_orange2);
                        trainName = getContext().getString(R.string.train_ck_exp);
                    } else {
                        holder.class_text.setBackgroundResource(R.drawable.rectangle_green2);
                        trainName = getContext().getString(R.string.train_local);
                    }
                }
            }
        }

        holder.class_text.setText(trainName + "\n" + getItem(position).TrainNo);
        // The destination always uses the Zh_tw name, whatever the app language, and
        // EndingStationName must be non-null; the span shrinks only the first character to 80%
        // size.
        directionText = new SpannableString(getContext().getString(R.string.go_to) + getItem(position).EndingStationName.Zh_tw);
        directionText.setSpan(new RelativeSizeSpan(0.8f), 0, 1, 0);
        holder.direction.setText(directionText);

        calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        currentTimeInMillis = calendar.getTimeInMillis();

        // ScheduledDepartureTime is read as HH:mm; this assigns the Hour field, while the Minute
        // below is a local that shadows the Minute field until the carried value is stored in
        // this.Minute.
        Hour = Integer.valueOf(getItem(position).ScheduledDepartureTime.substring(0, 2));

        // 誤點的時間(分)需+上時刻表時間
        int Minute = Integer.valueOf(getItem(position).ScheduledDepartureTime.substring(3, 5)) + getItem(position).DelayTime;

        // Every full hour of minutes is carried. For example, 10:50 with a 15-minute delay gives 65,
        // which becomes 11:05.
        if (Minute >= 60) {
            this.Minute = Minute % 60;
            Hour += Minute / 60;
            // Hour wraps past midnight and the date moves to the next day.
            if (Hour >= 24) {
                // Example: 23:50 with a 15-minute delay gives minute 65, so this.Minute becomes 5,
                // Hour goes from 24 to 0 and day rises by one; the lenient Calendar rolls a day
                // past month end into the next month.
                this.Hour = Hour % 24;
                day++;
            }
        } else {
            this.Minute = Minute;
        }

        // set keeps the seconds and milliseconds of now, so result differs from zero only by whole
        // minutes of the delay-adjusted time.
        calendar.set(year, month, day, Hour, this.Minute);

        timeInMillis = calendar.getTimeInMillis();
        long result = timeInMillis - currentTimeInMillis;

        // At 60000 the text reads coming soon, at 0 (the same minute as now) it reads inbound, and
        // from -60000 on the cell turns gray as departed.
        if (result <= 60000) {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_red);
            //進站中 => 未到站
            if (timeInMillis - currentTimeInMillis > 0) {
                holder.time_text.setText(getContext().getString(R.string.coming_soon));
                //正進站 => 未到站 ~ 結束前1分鐘
            } else if (timeInMillis - currentTimeInMillis > -59999) {
                holder.time_text.setText(getContext().getString(R.string.inbound));
                //已離站
            } else {
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText(getContext().getString(R.string.departed));
            }
        } else {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_green2);
            // Further out the cell is green, and unit_hour_min formats the delay-adjusted hour and
            // minute.
            holder.time_text.setText(getContext().getString(R.string.unit_hour_min, Hour, this.Minute));
        }
    }

    static class ViewHolder {
        private TextView class_text;
        private TextView direction;
        private TextView time_text;
    }
}

/*
 * Renders a station's conventional rail timetable rows, each with a train-type label and number,
 * an origin-destination line and a departure cell judged against the current Taipei time. getView
 * reuses or inflates a row, then findView and setText work through the shared holder field, so
 * they must run in that order for the same row. The time comes straight from the timetable, with
 * no delay added. Rows are disabled and cannot be selected.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TRATimetableBoardAdapter extends ArrayAdapter<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> {

    private ViewHolder holder;
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
    private String language;

    public TRATimetableBoardAdapter(Context context, ArrayList<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> ttArrayList) {
        super(context, R.layout.rail_live_board_layout, ttArrayList);
        try {
            // If reading the saved language throws, the adapter falls back to "zh", so Zh_tw
            // station names are shown.
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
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

        // Substring checks on TrainTypeName.Zh_tw run in the order shown, and the first match sets
        // the color and label; any other type becomes the green train_local label. Each branch
        // appends a line break and TrainNo, so the label has two lines.
        if (getItem(position).TrainTypeName.Zh_tw.contains("太魯閣")) {
            holder.class_text.setBackgroundResource(R.drawable.rectangle_red);
            holder.class_text.setText(getContext().getString(R.string.train_taroko) + "\n" + getItem(position).TrainNo);
        } else {
            if (getItem(position).TrainTypeName.Zh_tw.contains("普悠瑪")) {
                holder.class_text.setBackgroundResource(R.drawable.rectangle_red);
                holder.class_text.setText(getContext().getString(R.string.train_puyuma) + "\n" + getItem(position).TrainNo);

            } else {
                if (getItem(position).TrainTypeName.Zh_tw.contains("自強")) {
                    holder.class_text.setBackgroundResource(R.drawable.rectangle_blue);
                    holder.class_text.setText(getContext().getString(R.string.train_tc_ltd_exp) + "\n" + getItem(position).TrainNo);

                } else {
                    if (getItem(position).TrainTypeName.Zh_tw.contains("莒光")) {
                        holder.class_text.setBackgroundResource(R.drawable.rectangle_orange2);
                        holder.class_text.setText(getContext().getString(R.string.train_ck_exp) + "\n" + getItem(position).TrainNo);

                    } else {
                        holder.class_text.setBackgroundResource(R.drawable.rectangle_green2);
                        holder.class_text.setText(getContext().getString(R.string.train_local) + "\n" + getItem(position).TrainNo);
                    }
                }
            }
        }

        //方向
        if (getItem(position).Direction == 0) {
            // Direction is an int here: 0 gives black label text, any other value white.
            holder.class_text.setTextColor(Color.BLACK);
        } else {
            holder.class_text.setTextColor(Color.WHITE);
        }

        // Without both names the cell shows a dash; with them, a language containing "zh" picks
        // the Zh_tw names and anything else the En names.
        if (getItem(position).StartingStationName != null && getItem(position).EndingStationName != null) {

            if (language.contains("zh")) {
                holder.direction.setText(getItem(position).StartingStationName.Zh_tw + "-" + getItem(position).EndingStationName.Zh_tw);
            } else {
                holder.direction.setText(getItem(position).StartingStationName.En + "-" + getItem(position).EndingStationName.En);
            }
        } else {
            holder.direction.setText("-");
        }

        //時間
        Calendar calendar = Calendar.getInstance();
        // Builds today's Taipei date with the timetable hour and minute; the seconds and
        // milliseconds of now remain, so result moves in whole minutes.
        calendar.setTimeZone(timeZone);
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH);
        int Day = calendar.get(Calendar.DATE);
        long currentTimeInMillis = calendar.getTimeInMillis();

        // DepartureTime must be HH:mm: "14:07" yields hour 14 and minute 7, and a shorter or
        // non-numeric value throws.
        int Hour = Integer.parseInt(getItem(position).DepartureTime.substring(0, 2));
        int Minute = Integer.parseInt(getItem(position).DepartureTime.substring(3, 5));
        calendar.set(Year, Month, Day, Hour, Minute);

        long timeInMillis = calendar.getTimeInMillis();
        long result = timeInMillis - currentTimeInMillis;

        // Example: at 14:06:30 a 14:07 departure gives 60000 and the coming-soon text. At 14:07:10
        // it gives 0 and the inbound text. From 14:08 on it gives -60000 or less and the gray
        // departed cell.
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
            // Beyond one minute the cell is green and shows the zero-padded hour and minute, such
            // as "14 : 07".
            holder.time_text.setText(String.format(Locale.TAIWAN, "%02d : %02d", Hour, Minute));
        }
    }

    private static class ViewHolder {
        private TextView class_text;
        private TextView direction;
        private TextView time_text;
    }
}

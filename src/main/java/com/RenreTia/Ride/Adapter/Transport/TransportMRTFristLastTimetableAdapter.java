/*
 * Lists first and last train rows for metro destinations, each with a line-colored station label
 * and a status badge; no row is clickable. getView reuses or inflates the arrive-time row, puts
 * its holder in the shared field, then runs findView and setText in that order. The badge depends
 * on the current hour in Asia/Taipei and on the item's estimateTime: minutes in green in service
 * hours, resting in gray from 1:00 to 5:59, and coming soon in red otherwise. The language is read
 * once in the constructor.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroFirstLastTimetable;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TransportMRTFristLastTimetableAdapter extends ArrayAdapter<MetroFirstLastTimetable.firstLastTime> {

    private ArrayList<MetroFirstLastTimetable.firstLastTime> firstLastTime;
    private String language;
    private Calendar calendar;
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei"); // Taiwan time zone
    private int hour;

    private ViewHolder holder;

    public TransportMRTFristLastTimetableAdapter(@NonNull Context context, @NonNull ArrayList<MetroFirstLastTimetable.firstLastTime> objects) {
        super(context, R.layout.transport_mrt_arrive_time_layout,objects);
        this.firstLastTime = objects;

        // Read only here, so rows bound later keep this value even if the setting changes.
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.transport_mrt_arrive_time_layout, parent, false);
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
        // Rows neither take clicks nor show a pressed state.
        return false;
    }

    private void findView(View view) {
        holder.ll_purpose = (LinearLayout) view.findViewById(R.id.ll_purpose);
        holder.stationtext_layout = (LinearLayout) view.findViewById(R.id.stationtext_layout);
        holder.timetext_layout = (LinearLayout) view.findViewById(R.id.timetext_layout);

        holder.stationtext = (TextView) view.findViewById(R.id.stationtext);
        holder.timetext = (TextView) view.findViewById(R.id.timetext);
    }

    private void setText(int position) {
        if (getItem(position).isPurpose) {
            // Purpose rows get the fixed highlight color. Others are reset to white so a recycled
            // view does not keep the highlight.
            holder.ll_purpose.setBackgroundColor(Color.parseColor("#F6C101"));
        } else {
            holder.ll_purpose.setBackgroundColor(Color.WHITE);
        }
        // MetroBackgroundSelect maps the item's LineID to the drawable behind the station label.
        holder.stationtext_layout.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(firstLastTime.get(position).LineID));

        /** station */
        if (language.contains("zh")) {
            holder.stationtext.setText(firstLastTime.get(position).DestinationStationName.Zh_tw);
        } else {
            holder.stationtext.setText(firstLastTime.get(position).DestinationStationName.En);
        }

        /** estimate time */
        calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Midnight is mapped to 24, so hours run 1 to 24. For example, 0:30 counts as service
        // time, while 1:00 to 5:59 count as resting.
        hour = hour == 0 ? 24 : hour; // The first hour of the day is 0

        // Minutes show only with a positive estimate outside 1 to 5 o'clock. An estimate of 4 at
        // 14:00 shows 4 minutes, an estimate of 0 at 14:00 falls to coming soon, and any estimate
        // at 3:00 shows resting.
        if (firstLastTime.get(position).estimateTime > 0 && (hour > 5 || hour <= 0)) {
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_green2);
            holder.timetext.setText(getContext().getString(R.string.unit_minute, firstLastTime.get(position).estimateTime));
        } else if (hour <= 5 && hour > 0){
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
            holder.timetext.setText(getContext().getString(R.string.resting));
        } else {
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red2);
            holder.timetext.setText(getContext().getString(R.string.coming_soon));
        }
    }

    static class ViewHolder {
        private LinearLayout ll_purpose;

        private LinearLayout stationtext_layout;
        private LinearLayout timetext_layout;

        private TextView stationtext;
        private TextView timetext;
    }
}

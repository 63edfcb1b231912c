/*
 * Lists live metro departures for each destination with a line-colored label and a status badge;
 * no row is clickable. getView reuses or inflates the arrive-time row, stores its holder in the
 * shared field, then runs findView and setText in that order. For service status 0, the estimate
 * is cut by the whole minutes since SrcUpdateTime, which is parsed at fixed character positions;
 * any other status gives zero. The badge then comes from that estimate, the Asia/Taipei hour and
 * the status: minutes, resting, not available yet, not started yet, or coming soon.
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

import com.RenreTia.Ride.DataType.Transport.Metro.MetroLiveBoard;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class TransportMRTLiveBoardAdapter extends ArrayAdapter<MetroLiveBoard.LiveBoard> {

    private ArrayList<MetroLiveBoard.LiveBoard> liveboards;
    private String language;
    private Calendar calendar;
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei"); // Taiwan time zone
    private int hour;
    /**
     * Current time in milliseconds, taken on each bind before the calendar is reused.
     */
    private long currentTimeInMillis;
    /**
     * SrcUpdateTime converted to milliseconds in the Asia/Taipei zone.
     */
    private long timeInMillis;
    /**
     * Parts of SrcUpdateTime, refilled on each bind with status 0.
     */
    private int Year;
    private int Mounth;
    private int Day;
    private int Hour;
    private int Minute;
    private int Second;

    private ViewHolder holder;

    public TransportMRTLiveBoardAdapter(@NonNull Context context, @NonNull ArrayList<MetroLiveBoard.LiveBoard> objects) {
        super(context, R.layout.transport_mrt_arrive_time_layout,objects);
        this.liveboards = objects;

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
            holder.ll_purpose.setBackgroundColor(Color.parseColor("#F6C101"));
        } else {
            holder.ll_purpose.setBackgroundColor(Color.WHITE);
        }
        holder.stationtext_layout.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(liveboards.get(position).LineID));

        /** station */
        if (language.contains("zh")) {
            holder.stationtext.setText(liveboards.get(position).DestinationStationName.Zh_tw);
        } else {
            holder.stationtext.setText(liveboards.get(position).DestinationStationName.En);
        }

        /** estimate time */
        calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Taken before calendar.set below, which changes what getTimeInMillis returns.
        currentTimeInMillis = calendar.getTimeInMillis();

        int estimateTime;
        if (liveboards.get(position).ServiceStatus == 0) {
            // SrcUpdateTime needs digits at positions 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19. A
            // shorter string, or non-digits at those positions, makes substring or Integer.valueOf
            // throw.
            Year = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(0,4));
            Mounth = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(5,7));
            Day = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(8,10));
            Hour = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(11,13));
            Minute = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(14,16));
            Second = Integer.valueOf(liveboards.get(position).SrcUpdateTime.substring(17,19));

            // Calendar months start at zero, hence Mounth-1. The calendar keeps the Asia/Taipei
            // zone, so the parsed fields are read as Taipei local time, and milliseconds carry
            // over from now.
            calendar.set(Year,Mounth-1,Day,Hour,Minute,Second);
            timeInMillis = calendar.getTimeInMillis();

            // Subtracts the whole minutes since the update, e.g. 5 minutes minus an update 3.5
            // minutes old gives 2. The item keeps the source's minutes, so a rebind counts from them
            // again.
            estimateTime = liveboards.get(position).EstimateTime - (int) ((currentTimeInMillis-timeInMillis)/(60*1000));
        } else {
            // A status other than 0 gives no countdown, so such rows fall to the later branches.
            estimateTime = 0;
        }

        // Green minutes need a positive estimate, an hour after 5 and a status other than 1. The
        // shown value is estimateTime%60, so 75 displays as 15.
        if (estimateTime > 0 && (hour > 5 || hour < 0 ) && liveboards.get(position).ServiceStatus != 1) {

            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_green2);
            holder.timetext.setText(getContext().getString(R.string.unit_minute, estimateTime%60));
        } else if (hour <= 5 && hour >= 0){
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
            holder.timetext.setText(getContext().getString(R.string.resting));
        } else if (estimateTime <= -10) {
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
            holder.timetext.setText(getContext().getString(R.string.not_available_yet));
        } else {
            // Status 1 reads as not started yet. The remaining cases, such as an estimate from 0
            // to -9 at status 0, read as coming soon.
            if (liveboards.get(position).ServiceStatus == 1) {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red2);
                holder.timetext.setText(getContext().getString(R.string.not_start_yet));
            } else {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red2);
                holder.timetext.setText(getContext().getString(R.string.coming_soon));
            }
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

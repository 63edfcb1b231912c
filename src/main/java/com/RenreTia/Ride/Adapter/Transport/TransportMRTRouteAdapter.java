/*
 * Lists the stops of a metro route with line-colored labels and a status badge per stop; no row is
 * clickable. getView reuses or inflates the arrive-time row, stores its holder in the shared
 * field, then runs findView and setText in that order. The badge is chosen first by routeStatus:
 * -2 shows loading, and -1 shows resting or coming soon by the Asia/Taipei hour. Any other status
 * uses arrivalTime to show coming soon, resting or a minute count. The language is read once in
 * the constructor.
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

import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;

public class TransportMRTRouteAdapter extends ArrayAdapter<RouteMetroRes.Result> {

    private ArrayList<RouteMetroRes.Result> routes;
    private String language;
    /**
     * Replaced by a fresh instance on each bind; only its hour is used.
     */
    private Calendar calendar;

    private ViewHolder holder;

    public TransportMRTRouteAdapter(@NonNull Context context, @NonNull ArrayList<RouteMetroRes.Result> objects) {
        super(context, R.layout.transport_mrt_arrive_time_layout,objects);
        this.routes = objects;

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
        // Purpose rows get the fixed highlight color. Others are reset to white so a recycled view
        // does not keep it.
        if (getItem(position).isPurpose) {
            holder.ll_purpose.setBackgroundColor(Color.parseColor("#F6C101"));
        } else {
            holder.ll_purpose.setBackgroundColor(Color.WHITE);
        }
        // MetroBackgroundSelect maps the stop's lineID to the drawable behind the station label.
        holder.stationtext_layout.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(routes.get(position).lineID));

        /** station */
        if (language.contains("zh")) {
            holder.stationtext.setText(routes.get(position).name.Zh_tw);
        } else {
            holder.stationtext.setText(routes.get(position).name.En);
        }

        /** estimate time */
        calendar = Calendar.getInstance();//get the time now
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));//change to Taiwan
        int hour = calendar.get(Calendar.HOUR_OF_DAY);// get the hour now

        // -2 shows loading whatever the time is.
        if (getItem(position).routeStatus == -2) {
            holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
            holder.timetext.setText(getContext().getString(R.string.loading));
        } else if (getItem(position).routeStatus == -1) {
            // With status -1 only the hour decides: 0:00 to 6:59 read as resting, later hours as
            // coming soon.
            if (hour <= 6) {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.resting));
            } else {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red2);
                holder.timetext.setText(getContext().getString(R.string.coming_soon));
            }
        } else {
            // Other statuses use arrivalTime: 0 reads as coming soon, 30 or more as resting, and,
            // for example, 12 shows 12 minutes in green.
            if (getItem(position).arrivalTime == 0) {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_red2);
                holder.timetext.setText(getContext().getString(R.string.coming_soon));
            } else if (getItem(position).arrivalTime >= 30){
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_gray);
                holder.timetext.setText(getContext().getString(R.string.resting));
            } else {
                holder.timetext_layout.setBackgroundResource(R.drawable.rectangle_green2);
                holder.timetext.setText(getContext().getString(R.string.unit_minute, getItem(position).arrivalTime));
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

/*
 * Backs a ListView of the routes serving a station, one row per route with its name, direction, a
 * favourite star and an arrival-time badge. All rows share one holder field: getView sets it
 * first, then findView and setText read it, so those two calls must follow the holder assignment
 * within the same getView. Star taps are forwarded to the AdapterListener with the row position.
 * The badge is chosen from stopStatus first and from the estimated arrival seconds otherwise.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusStationRouteListAdapter  extends ArrayAdapter<StationBusRouteInfoRes.Route> {

    private String language;
    private AdapterListener adapterListener;
    /**
     * Holds the holder of the row currently being bound, not a per-row cache; every getView call
     * overwrites it.
     */
    private ViewHolder holder;

    public BusStationRouteListAdapter(Context context, ArrayList<StationBusRouteInfoRes.Route> routes) {
        super(context, R.layout.bus_station_route_list, routes);
        language = DataManager.getInstance().getSP().getLanguage();
    }

    /**
     * Reports a star tap with the row's position. setAdapterListener must be called before any
     * tap, because the click lambda calls the listener without a null check.
     */
    public interface AdapterListener {
        void onLoveClick(int position);
    }

    public void setAdapterListener(AdapterListener listener ) {
        adapterListener = listener;
    }


    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.bus_station_route_list, parent, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view);
        setText(position);
        // The lambda captures the position of this bind. A recycled row gets a new listener with
        // its new position on its next bind.
        holder.love_btn.setOnClickListener(v -> adapterListener.onLoveClick(position));
        return view;
    }

    private static class ViewHolder {
        private ImageView love_btn;
        private TextView item_text;
        private TextView direction_text;
        private TextView time_text;
    }

    private void findView(View view) {
        holder.love_btn = view.findViewById(R.id.love_btn);
        holder.item_text = view.findViewById(R.id.item_text);
        holder.direction_text = view.findViewById(R.id.direction_text);
        holder.time_text = view.findViewById(R.id.time_text);
    }

    private void setText(int position) {

        if (language.contains("zh")){
            holder.item_text.setText(getItem(position).name.Zh_tw);
        }else {
            holder.item_text.setText(getItem(position).name.En);
        }

        holder.direction_text.setText( getItem(position).direction);
        // isLove true shows transport_star_icon, and false shows transport_star_icon4.
        holder.love_btn.setImageResource( getItem(position).isLove ? R.drawable.transport_star_icon : R.drawable.transport_star_icon4);
        // Statuses 0 to 4 each show a gray badge with a fixed message and return before the time
        // checks. Any other status falls through to the arrival-seconds branches.
        switch (getItem(position).stopStatus) {
            case 0:
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText( getContext().getString(R.string.not_available_yet));
                return;
            case 1:
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText( getContext().getString(R.string.not_start_yet));
                return;
            case 2:
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText( getContext().getString(R.string.not_stop_traffic_control));
                return;
            case 3:
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText( getContext().getString(R.string.last_bus_passed));
                return;
            case 4:
                holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                holder.time_text.setText( getContext().getString(R.string.not_operating_today));
                return;
        }

        // Thresholds are checked from the top. A value of 3600 or more shows hours and minutes on
        // blue; for example, 3725 gives 3725/3600 = 1 hour and 3725/60 % 60 = 2 minutes.
        if ( getItem(position).estimatedTimeOfArrival>= 3600 ) {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_blue);
            holder.time_text.setText( getContext().getString(R.string.unit_hour_min, getItem(position).estimatedTimeOfArrival / 3600, getItem(position).estimatedTimeOfArrival / 60 % 60) );
            return;
        }

        // A value of 30 seconds or less, including negative values, shows coming_soon on red.
        if ( getItem(position).estimatedTimeOfArrival<= 30 ) {
            holder.time_text.setBackgroundResource(R.drawable.rectangle_red);
            holder.time_text.setText( getContext().getString(R.string.coming_soon));
            return;
        }

        // Values from 31 to 3599 seconds show minutes and seconds on green; for example, 125 gives
        // 2 minutes 5 seconds.
        holder.time_text.setBackgroundResource(R.drawable.rectangle_green2);
        holder.time_text.setText( getContext().getString(R.string.unit_min_sec, getItem(position).estimatedTimeOfArrival/60, getItem(position).estimatedTimeOfArrival%60));

    }


}

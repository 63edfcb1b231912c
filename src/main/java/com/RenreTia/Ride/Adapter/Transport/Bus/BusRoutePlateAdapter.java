/*
 * Binds a list of station routes into RecyclerView rows, each showing one route name in a single
 * TextView. The Chinese or English name is chosen from the language read from shared settings at
 * construction. On the first bind it also measures a row, so callers can read a row height through
 * getItemHeight once at least one row has been bound.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusRoutePlateAdapter extends RecyclerView.Adapter<BusRoutePlateAdapter.ViewHolder> {

    private ArrayList<StationBusRouteInfoRes.Route> plates;
    private String language;
    private boolean isFirst = true;
    /**
     * Stays 0 until the first onBindViewHolder call. It is measured with UNSPECIFIED specs, so it
     * is the row's natural height and does not depend on the parent's size.
     */
    private int itemHeight = 0;

    public BusRoutePlateAdapter(ArrayList<StationBusRouteInfoRes.Route> plates) {
        this.plates = plates;
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_bus_route_plate, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return plates.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(isFirst) {
            isFirst = false;
            holder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            itemHeight = holder.itemView.getMeasuredHeight();
        }

        // Any language string containing "zh" gets Zh_tw. Otherwise En is used unless it is null
        // or empty, in which case Zh_tw is the fallback.
        if (language.contains("zh")) {
            holder.tv_plate.setText(plates.get(position).name.Zh_tw);
        } else {
            if (plates.get(position).name.En != null && plates.get(position).name.En.length() > 0) {
                holder.tv_plate.setText(plates.get(position).name.En);
            } else {
                holder.tv_plate.setText(plates.get(position).name.Zh_tw);
            }
        }

    }

    public int getItemHeight() {
        return itemHeight;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_plate;

        ViewHolder(View view) {
            super(view);
            tv_plate = view.findViewById(R.id.tv_plate);
        }

    }
}

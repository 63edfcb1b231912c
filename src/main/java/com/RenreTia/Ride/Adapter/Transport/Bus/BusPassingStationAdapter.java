/*
 * Shows the stations a bus passes. Stations with a licence plate are marked as holding a bus and
 * offer get-on or on-board actions, while the others show an arrow. getView reuses or inflates a
 * row and points the shared holder at it. setText then sets visibilities from licensePlate and
 * isGetOn and installs click handlers that forward to the AdapterListener.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Bus.BusPassingStation;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BusPassingStationAdapter extends ArrayAdapter<BusPassingStation> {
    private ViewHolder holder;
    /**
     * Called with onClick(true, position) from the get-on text and onClick(false, position) from
     * the on-board text.
     */
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public BusPassingStationAdapter(Context context, ArrayList<BusPassingStation> dataList) {
        super(context, R.layout.adapter_bus_passing_station, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater LayoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        // A new row keeps its own ViewHolder in its tag, and a recycled row reuses it.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.inflate(R.layout.adapter_bus_passing_station, parent, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        findView(view);
        setText(position);
        return view;
    }


    private void findView(View view) {
        holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
        holder.tv_licensePlate = (TextView) view.findViewById(R.id.tv_licensePlate);
        holder.tv_getOn = (TextView) view.findViewById(R.id.tv_getOn);
        holder.tv_onBoard = (TextView) view.findViewById(R.id.tv_onBoard);
        holder.img_bus = (ImageView) view.findViewById(R.id.img_bus);
        holder.img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
    }

    private void setText(int position) {
        holder.tv_name.setText(getItem(position).name);
        // A non-empty licensePlate shows the plate and bus icon and hides the arrow. licensePlate
        // must not be null, because equals is called on it.
        if (!getItem(position).licensePlate.equals("")) {
            holder.tv_licensePlate.setText(getItem(position).licensePlate);
            holder.tv_licensePlate.setVisibility(View.VISIBLE);
            holder.img_bus.setVisibility(View.VISIBLE);
            holder.img_arrow.setVisibility(View.GONE);
            // isGetOn decides which of the two action texts is visible, so only one shows at a
            // time.
            if (getItem(position).isGetOn) {
                holder.tv_getOn.setVisibility(View.GONE);
                holder.tv_onBoard.setVisibility(View.VISIBLE);
            } else {
                holder.tv_getOn.setVisibility(View.VISIBLE);
                holder.tv_onBoard.setVisibility(View.GONE);
            }
        } else {
            // Every view is set in both branches because a recycled row may come from the other
            // case.
            holder.tv_licensePlate.setVisibility(View.GONE);
            holder.img_bus.setVisibility(View.GONE);
            holder.img_arrow.setVisibility(View.VISIBLE);
            holder.tv_getOn.setVisibility(View.GONE);
            holder.tv_onBoard.setVisibility(View.GONE);
        }
        // Both handlers are attached even when their views are hidden, and they are reinstalled on
        // each bind so the position matches the item.
        holder.tv_getOn.setOnClickListener(v -> adapterListener.onClick(true, position));
        holder.tv_onBoard.setOnClickListener(v -> adapterListener.onClick(false, position));
    }

    public interface AdapterListener {
        void onClick(boolean isGetOn, int position);
    }

    private static class ViewHolder {
        private TextView tv_name, tv_licensePlate, tv_getOn, tv_onBoard;
        private ImageView img_bus, img_arrow;
    }


}

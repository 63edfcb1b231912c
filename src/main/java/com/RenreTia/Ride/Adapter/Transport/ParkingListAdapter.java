/*
 * Builds list rows for parking lots with name, address, total car spaces, free spaces, fee and
 * distance. getView reuses or inflates a transport_parking_list view with a ViewHolder in its tag
 * and points the shared holder field at it. findView then binds the views and setText fills them
 * from list by position. The seat and price views are made visible again whenever data is present,
 * because a reused row may have hidden them for an earlier lot.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class ParkingListAdapter extends ArrayAdapter<ParkInfoRes.Result> {

    private ViewHolder holder;
    /**
     * Read by position in setText; it is the list given to the constructor.
     */
    private ArrayList<ParkInfoRes.Result> list;

    public ParkingListAdapter(Context context, ArrayList<ParkInfoRes.Result> list) {
        super(context, R.layout.transport_parking_list, list);
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //取得LayoutInflater以建立view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //尚未有view
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.transport_parking_list, parent, false);
            convertView.setTag(holder);  //convertView將holder記錄起來
        } else {
            holder = (ViewHolder) convertView.getTag();  //取得holder
        }

        // Must follow the holder assignment, since both helpers work on the shared holder field.
        findView(convertView);  //取得View物件
        setText(position);

        return convertView;
    }

    private void findView(View convertView) {
        holder.name = convertView.findViewById(R.id.name);
        holder.address = convertView.findViewById(R.id.address);
        holder.maxseat = convertView.findViewById(R.id.maxseat);
        holder.seat = convertView.findViewById(R.id.seat);
        holder.price = convertView.findViewById(R.id.price);
        holder.distance = convertView.findViewById(R.id.distance);
    }

    private void setText(int position) {
        // Always the Zh_tw name, whatever the UI language.
        holder.name.setText(list.get(position).name.Zh_tw);
        holder.address.setText(list.get(position).address);
        // The total is always shown; only the free count below depends on its value.
        holder.maxseat.setText(getContext().getString(R.string.unit_park_space_total , list.get(position).car.total));
        // Zero still shows as a count; only a negative available value hides the seat view.
        if (list.get(position).car.available >= 0) {
            holder.seat.setText(getContext().getString(R.string.unit_still_vacancy , list.get(position).car.available));
            holder.seat.setVisibility(View.VISIBLE);
        } else holder.seat.setVisibility(View.GONE);

        // A null fee or an empty string hides the price view instead of showing blank text.
        if (list.get(position).fee == null || list.get(position).fee.equals(""))
            holder.price.setVisibility(View.GONE);
        else {
            holder.price.setText(list.get(position).fee);
            holder.price.setVisibility(View.VISIBLE);
        }
        holder.distance.setText(getContext().getString(R.string.distance) + " : " + setDistanceFormat(list.get(position).distance));
    }

    /**
     * A value below 1 is shown in meters after rounding, e.g. 0.08 gives 80 passed to unit_meter;
     * from 1 up, e.g. 3.2, it goes as a float to unit_km_last_two.
     */
    private String setDistanceFormat(double dis) {
        if (dis < 1) {
            float result = Math.round(dis * 1000);
            return getContext().getString(R.string.unit_meter , result);
        } else {
            float result = (float) dis;
            return getContext().getString(R.string.unit_km_last_two , result);
        }
    }

    private static class ViewHolder {
        private TextView name, address, maxseat, seat, price, distance;
    }
}

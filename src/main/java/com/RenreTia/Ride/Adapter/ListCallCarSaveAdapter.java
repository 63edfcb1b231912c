/*
 * Binds saved call-car orders to rows of order_save_list, showing the start and end addresses, a
 * date line, and the passenger and driver names. getView sets the shared holder field, then
 * findView and setText read and write through it. Those helpers depend on that field, so they run
 * only after getView has assigned it, and in that order.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.PassengerOrderChatList.Result;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ListCallCarSaveAdapter extends ArrayAdapter<Result> {

    /**
     * Holder of the row being bound; it is reassigned at the start of every getView call and is
     * meaningful only during that call.
     */
    private ViewHolder holder;

    public ListCallCarSaveAdapter(Context context, ArrayList<Result> getSaveList) {
        super(context, R.layout.order_save_list, getSaveList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_save_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The views are looked up again on every call, even for recycled rows whose holder already
        // has them.
        findView(convertView);
        setText(position);

        return convertView;
    }

    // 連結元件
    private void findView(View convertView) {
        holder.tv_startAddress = (TextView) convertView.findViewById(R.id.tv_startAddress);
        holder.tv_endAddress = (TextView) convertView.findViewById(R.id.tv_endAddress);
        holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
        holder.tv_passengerName = (TextView) convertView.findViewById(R.id.tv_passengerName);
        holder.tv_driverName = (TextView) convertView.findViewById(R.id.tv_driverName);
    }

    private void setText(int position) {
        holder.tv_startAddress.setText(getItem(position).route.start.address);
        // An empty end address shows the info_after_get_on string instead of a blank.
        holder.tv_endAddress.setText(getItem(position).route.end.address.equals("")?getContext().getString(R.string.info_after_get_on):getItem(position).route.end.address);
        holder.tv_date.setText(getOrderDate(position));
        holder.tv_passengerName.setText(String.valueOf(getItem(position).host.name));
        holder.tv_driverName.setText(getItem(position).driver.name);
    }

    /**
     * Reads goTime as epoch milliseconds in the device's default time zone. Immediate orders show
     * "yyyy/MM/dd - " followed by the instant label; the others show the full "yyyy/MM/dd - HH:mm"
     * with a 24-hour clock.
     */
    private String getOrderDate(int position) {
        long goTime = getItem(position).goTime;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        cal.setTimeZone(tz);
        cal.setTimeInMillis(goTime);

        if (getItem(position).isImmediate) {
            return DateFormat.format("yyyy/MM/dd - ", cal) + getContext().getString(R.string.instant);
        } else {
            return DateFormat.format("yyyy/MM/dd - HH:mm", cal).toString();
        }
     }

    private static class ViewHolder {
        TextView tv_startAddress;
        TextView tv_endAddress;
        TextView tv_date;
        TextView tv_passengerName;
        TextView tv_driverName;
    }

}

/*
 * Binds hitchhike trip orders (`Data_client`) to list rows. The adapter keeps its own reference to
 * the list it is given and reads items from it by index, rather than through `getItem`. Rows are
 * reused through a `ViewHolder` held in the row tag, and `ComponentInit` re-looks up the row's
 * child views on each bind. The `show*` helpers then fill in the driver's name, photo and grades,
 * the route, the departure date and time in the Asia/Taipei zone, the seat count and the view
 * count.
 */
package com.RenreTia.Ride.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.DataType.OrderList.Data_client;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.TimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ListOrderHitchhikeAdapter extends ArrayAdapter<Data_client> {
    /**
     * The same `ArrayList` object handed to `super`. Helpers index it directly, so `position` must
     * be valid for this list.
     */
    private ArrayList<Data_client> getOrderList;
    private ViewHolder holder;

    public ListOrderHitchhikeAdapter(Context context, ArrayList<Data_client> objects) {
        super(context, R.layout.order_hitchhike_list, objects);
        this.getOrderList = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated unattached and given a fresh holder through `setTag`. A recycled
        // row returns its holder from `getTag`.
        if(convertView == null){
            holder = new ViewHolder();
            convertView =inflater.inflate(R.layout.order_hitchhike_list, parent, false);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Runs for new and recycled rows alike, refilling every holder field before the helpers
        // write to them.
        ComponentInit(convertView);

        showOwnerName(position);
        showOwnerPhoto(position);
        showLocation(position);
        showGoTime(position);
        showStar(position);
        showSeat(position);
        showViewNumber(position);

        return convertView;
    }


    private void ComponentInit(View rowView){
        holder.ownername = rowView.findViewById(R.id.ownername);
        holder.location_start = rowView.findViewById(R.id.location_start);
        holder.location_end = rowView.findViewById(R.id.location_end);
        holder.startDate = rowView.findViewById(R.id.startDate);
        // The `tag` field is bound to the view with id `casetype`.
        holder.tag = rowView.findViewById(R.id.casetype);
        holder.time_grade = rowView.findViewById(R.id.time_grade);
        holder.service_grade = rowView.findViewById(R.id.service_grade);
        holder.car_grade = rowView.findViewById(R.id.car_grade);
        holder.viewNumber = rowView.findViewById(R.id.view_number);

        holder.goTime_2 = rowView.findViewById(R.id.goTime_2);
        holder.seatNum_2 = rowView.findViewById(R.id.seatNum_2);

        holder.title0 = rowView.findViewById(R.id.title0);
        holder.title1 = rowView.findViewById(R.id.title1);
        holder.title2 = rowView.findViewById(R.id.title2);
        holder.title3 = rowView.findViewById(R.id.title3);
        holder.title4 = rowView.findViewById(R.id.title4);
        holder.title5 = rowView.findViewById(R.id.title5);

        holder.date0 = rowView.findViewById(R.id.date0);
        holder.date1 = rowView.findViewById(R.id.date1);

        holder.owner_imageView = rowView.findViewById(R.id.owner_imageView);
        holder.img1 = rowView.findViewById(R.id.img1);

        holder.type = rowView.findViewById(R.id.type);

        holder.TigerAirStartTime =rowView.findViewById(R.id.TigerAirStartTime_layout);
        holder.GeneralGoTime_layout = rowView.findViewById(R.id.GeneralGoTime_layout);
        holder.TigerAirGoTime_layout = rowView.findViewById(R.id.TigerAirGoTime_layout);
        holder.TaxiTitle_layout = rowView.findViewById(R.id.TaxiTitle_layout);

        holder.margin1 = rowView.findViewById(R.id.margin1);
        holder.margin2 = rowView.findViewById(R.id.margin2);
    }

    private void showLocation(int position) {
        holder.location_start.setText(this.getOrderList.get(position).route.start.address);
        holder.location_end.setText(this.getOrderList.get(position).route.end.address);
    }

    private void showSeat(int position) {
        // `String.valueOf` keeps the seat number from being read as a string resource id by
        // `setText(int)`.
        holder.seatNum_2.setText(String.valueOf(this.getOrderList.get(position).seatNum));
    }

    private void showViewNumber(int position){
        // The order's view count fills the argument of the `unit_view_count` string.
        holder.viewNumber.setText(getContext().getString(R.string.unit_view_count, this.getOrderList.get(position).viewNumber));
    }

    private void showGoTime(int position) {
        // Read as epoch milliseconds, through `setTimeInMillis` below.
        long time= this.getOrderList.get(position).goTime;
        // The pattern has fixed-width fields, so the substrings below can slice by index: 0–4 is
        // the year, 5–7 the month, 8–10 the day and 11–16 "HH:mm". A formatted value ending in
        // "14:05:00 PM" therefore gives `t` = "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");
        // Date and time are shown in Asia/Taipei time whatever the device's time zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        GregorianCalendar currentGC = new GregorianCalendar();
        currentGC.setTimeInMillis(time);
        String year = sdf.format(currentGC.getTime()).substring(0,4);
        String month = sdf.format(currentGC.getTime()).substring(5,7);
        String day = sdf.format(currentGC.getTime()).substring(8,10);
        String t = sdf.format(currentGC.getTime()).substring(11,16);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
        // A `ParseException` is only printed. The date text below is set either way, from the
        // substrings.
        try {
            calendar.setTime(sdf_date.parse(year+"-"+month+"-"+day));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Shown as year/month/day with slashes, built from the three substrings.
        holder.startDate.setText(year+"/"+month+"/"+day);

        holder.goTime_2.setText(t);
    }

    private void showOwnerName(int position) {
        holder.ownername.setText(this.getOrderList.get(position).driver.name);
    }

    private void showStar(int position) {
        // The driver's on-time, service and car values are each converted to text with
        // `String.valueOf`.
        holder.time_grade.setText(String.valueOf(this.getOrderList.get(position).driver.onTime));
        holder.service_grade.setText(String.valueOf(this.getOrderList.get(position).driver.service));
        holder.car_grade.setText(String.valueOf(this.getOrderList.get(position).driver.car));
    }

    private void showOwnerPhoto(int position) {
        final String u = this.getOrderList.get(position).driver.facePhoto;
        AsyncImageLoader.loadImage(holder.owner_imageView, u);
        // Forced visible on every bind, so a recycled row always shows the photo view.
        holder.owner_imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Caches one row's child views. Many fields are filled by `ComponentInit` even though only
     * some are written by the `show*` helpers.
     */
    static class ViewHolder {
        TextView ownername;
        TextView location_start;
        TextView location_end;
        TextView startDate;
        TextView tag;
        TextView time_grade;
        TextView service_grade;
        TextView car_grade;
        TextView viewNumber;

        TextView goTime_2;
        TextView seatNum_2;

        ImageView owner_imageView;
        ImageView img1;

        TextView title0;
        TextView title1;
        TextView title2;
        TextView title3;
        TextView title4;
        TextView title5;

        TextView date0;
        TextView date1;

        LinearLayout type;

        LinearLayout TigerAirStartTime;
        LinearLayout GeneralGoTime_layout;
        LinearLayout TigerAirGoTime_layout;
        LinearLayout TaxiTitle_layout;

        FrameLayout margin1;
        FrameLayout margin2;

    }
}

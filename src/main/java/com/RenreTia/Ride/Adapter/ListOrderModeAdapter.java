/*
 * Fills each row of an order list from Data_client entries, reusing recycled rows through a
 * ViewHolder kept in the row's tag. getView assigns the shared holder field and re-binds its views
 * with ComponentInit. It then tints the row when the order's host is the signed-in user and runs
 * the show helpers, which all read holder and so act only on the row being built. Orders in region
 * 201 get an extra block of titles, an image and two dates decoded through ExtraInfoFormatModel,
 * while every other region shows the general departure-time layout instead. SetTag colours the
 * region badge, and showGoTime renders the departure in Taipei time.
 */
package com.RenreTia.Ride.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderList.Data_client;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.ExtraInfoFormatModel;

import java.util.TimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ListOrderModeAdapter extends ArrayAdapter<Data_client> {

    private ArrayList<Data_client> getOrderList;
    /**
     * Holds the holder of the row currently being bound; getView overwrites it before any helper
     * runs.
     */
    private ViewHolder holder;


    public ListOrderModeAdapter(Context context, ArrayList<Data_client> getOrderList) {
        super(context, R.layout.order_list, getOrderList);
        this.getOrderList = getOrderList;

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no row to recycle, so a new row is inflated with a
        // fresh holder stored in its tag; otherwise the stored holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Looks up every child view again, even on recycled rows, so the holder fields always
        // match this convertView.
        ComponentInit(convertView);

        // The host id is compared with the user ID held in preferences: the user's own orders get
        // the amber highlight and others get white. Both branches set a colour, so a recycled row
        // never keeps the previous row's tint.
        if (!getItem(position).host.id.equals(DataManager.getInstance().getSP().getUserID())) {
            holder.item_layout.setBackgroundColor(Color.WHITE);
        } else {
            holder.item_layout.setBackgroundColor(Color.parseColor("#FFFFBB33"));
        }

        //顯示
        showOwnerName(position);
        // Each helper below reads holder, so all of them must run after it is assigned above.
        showOwnerPhoto(position);
        showLocation(position);
        showGoTime(position);
        showTag(position);
        SetTag(position);
        showStar(position);
        showSeat(position);
        showViewNumber(position);
        showTigerAir(position);
        return convertView;
    }

    /**
     * 區域 201 顯示專屬欄位，其餘區域隱藏
     */
    private void showTigerAir(int position) {
        // Both branches set every view they toggle, so a recycled row from another region is reset
        // to the right layout.
        if (getOrderList.get(position).region == 201) {
            holder.TaxiTitle_layout.setVisibility(View.VISIBLE);
            holder.TigerAirGoTime_layout.setVisibility(View.VISIBLE);
            holder.GeneralGoTime_layout.setVisibility(View.GONE);
            holder.TigerAirStartTime.setVisibility(View.VISIBLE);
            holder.margin1.setVisibility(View.VISIBLE);
            holder.margin2.setVisibility(View.VISIBLE);

            // For region 201, extraInfo must carry at least six titles, one image and two dates,
            // because indices 0 to 5, 0, and 0 to 1 are read directly.
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[0], holder.title0);
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[1], holder.title1);
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[2], holder.title2);
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[3], holder.title3);
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[4], holder.title4);
            ExtraInfoFormatModel.titleDecode(getOrderList.get(position).extraInfo.title[5], holder.title5);

            ExtraInfoFormatModel.imageDecode(getOrderList.get(position).extraInfo.img[0], holder.img1);

            ExtraInfoFormatModel.dateDecode(getOrderList.get(position).extraInfo.date[0], holder.date0);
            ExtraInfoFormatModel.dateDecode(getOrderList.get(position).extraInfo.date[1], holder.date1);

        } else {
            holder.TaxiTitle_layout.setVisibility(View.GONE);
            holder.TigerAirStartTime.setVisibility(View.GONE);
            holder.GeneralGoTime_layout.setVisibility(View.VISIBLE);
            holder.TigerAirGoTime_layout.setVisibility(View.GONE);
            holder.margin1.setVisibility(View.GONE);
            holder.margin2.setVisibility(View.GONE);
        }
    }

    /**
     * 瀏覽次數
     */
    @SuppressLint("SetTextI18n")
    private void showViewNumber(int position) {
        // The view count is passed as a format argument into the unit_view_count string, which
        // supplies the surrounding words.
        holder.viewNumber.setText(getContext().getString(R.string.unit_view_count, getOrderList.get(position).viewNumber));
    }

    private void ComponentInit(View convertView) {

        // Writes into the current holder, so holder must already belong to this convertView.
        holder.ownername = (TextView) convertView.findViewById(R.id.ownername);
        holder.location_start = (TextView) convertView.findViewById(R.id.location_start);
        holder.location_end = (TextView) convertView.findViewById(R.id.location_end);
        holder.startDate = (TextView) convertView.findViewById(R.id.startDate);
        holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
        holder.seatNum = (TextView) convertView.findViewById(R.id.seatNum);
        holder.tag = (TextView) convertView.findViewById(R.id.casetype);
        holder.star_num = (TextView) convertView.findViewById(R.id.star_num);
        holder.title0 = (TextView) convertView.findViewById(R.id.title0);
        holder.title1 = (TextView) convertView.findViewById(R.id.title1);
        holder.title2 = (TextView) convertView.findViewById(R.id.title2);
        holder.title3 = (TextView) convertView.findViewById(R.id.title3);
        holder.title4 = (TextView) convertView.findViewById(R.id.title4);
        holder.title5 = (TextView) convertView.findViewById(R.id.title5);
        holder.date0 = (TextView) convertView.findViewById(R.id.date0);
        holder.date1 = (TextView) convertView.findViewById(R.id.date1);
        holder.viewNumber = (TextView) convertView.findViewById(R.id.view_number);

        holder.goTime_2 = (TextView) convertView.findViewById(R.id.goTime_2);
        holder.seatNum_2 = (TextView) convertView.findViewById(R.id.seatNum_2);

        holder.owner_imageView = (ImageView) convertView.findViewById(R.id.owner_imageView);
        holder.img1 = (ImageView) convertView.findViewById(R.id.img1);

        holder.item_layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
        holder.type = (LinearLayout) convertView.findViewById(R.id.type);
        holder.TigerAirStartTime = (LinearLayout) convertView.findViewById(R.id.TigerAirStartTime_layout);
        holder.GeneralGoTime_layout = (LinearLayout) convertView.findViewById(R.id.GeneralGoTime_layout);
        holder.TigerAirGoTime_layout = (LinearLayout) convertView.findViewById(R.id.TigerAirGoTime_layout);
        holder.TaxiTitle_layout = (LinearLayout) convertView.findViewById(R.id.TaxiTitle_layout);

        holder.margin1 = (FrameLayout) convertView.findViewById(R.id.margin1);
        holder.margin2 = (FrameLayout) convertView.findViewById(R.id.margin2);
    }

    /**
     * Colours the region badge by region code; an unlisted region gets the layout's black. Region
     * 201 shares region 2's colour.
     */
    private void SetTag(int position) {
        int region = getOrderList.get(position).region;
        // mutate gives this view its own copy of the badge drawable, so recolouring one row leaves
        // other rows that share the background resource unchanged. The background must be a
        // GradientDrawable for the cast to succeed.
        GradientDrawable grad = (GradientDrawable) holder.type.getBackground().mutate();
        switch (region) {
            case 0:
                grad.setColor(Color.BLACK);
                break;
            case 1:
                // Negative literals are opaque ARGB colours: -0xaaaaab equals 0xFF555555, whose
                // top byte 0xFF is full alpha.
                grad.setColor(-0xaaaaab);
                break;
            case 2:
                grad.setColor(-0x918146);
                break;
            case 3:
                grad.setColor(-0x0076a3);
                break;
            case 4:
                grad.setColor(-0x00b498);
                break;
            case 5:
                grad.setColor(-0x713794);
                break;
            case 6:
                grad.setColor(-0xb5580c);
                break;
            case 7:
                grad.setColor(-0x005200);
                break;
            case 201:
                grad.setColor(-0x918146);
                break;
            default:
                grad.setColor(Color.BLACK);
                break;

        }
    }

    @SuppressLint("SetTextI18n")
    private void showLocation(int position) {
        holder.location_start.setText(getOrderList.get(position).route.start.address);
        // An empty end address shows the info-after-boarding text instead.
        holder.location_end.setText(getOrderList.get(position).route.end.address.isEmpty()?getContext().getString(R.string.info_after_get_on):getOrderList.get(position).route.end.address);
    }
    @SuppressLint("SetTextI18n")
    private void showSeat(int position) {
        holder.seatNum.setText(String.valueOf(getOrderList.get(position).seatNum));
        // The seat count goes to both the general and the region-201 layouts, since showTigerAir
        // decides which one is visible.
        holder.seatNum_2.setText(String.valueOf(getOrderList.get(position).seatNum));
    }

    private void showGoTime(int position) {

        long goTimeLong = getOrderList.get(position).goTime;
        // The pattern places the year at characters 0-4, month at 5-7, day at 8-10 and HH:mm at
        // 11-16, which are the ranges the substrings below cut out.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");
        // Fixing the zone makes the date and time read in Taipei time, whatever zone the device
        // uses.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(goTimeLong);
        String year = sdf.format(gc.getTime()).substring(0, 4);
        String month = sdf.format(gc.getTime()).substring(5, 7);
        String day = sdf.format(gc.getTime()).substring(8, 10);
        String time = sdf.format(gc.getTime()).substring(11, 16);
        Calendar cal = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfm = new SimpleDateFormat("yyyy-MM-dd");
        try {
            cal.setTime(sdfm.parse(year + "-" + month + "-" + day));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.startDate.setText(year + "/" + month + "/" + day);
        // Immediate orders show the instant text in the general layout, while goTime_2 in the
        // region-201 layout always shows the clock time.
        holder.startTime.setText(getOrderList.get(position).isImmediate?getContext().getString(R.string.instant):time);
        holder.goTime_2.setText(time);
    }


    @SuppressLint("SetTextI18n")
    private void showTag(int position) {
        holder.tag.setText(getOrderList.get(position).regionTag);
    }

    @SuppressLint("SetTextI18n")
    private void showOwnerName(int position) {
        holder.ownername.setText(getOrderList.get(position).host.name);
    }

    @SuppressLint("SetTextI18n")
    private void showStar(int position) {
        // The host's grade is shown through String.valueOf with no rounding or formatting.
        holder.star_num.setText(String.valueOf(getOrderList.get(position).host.grade));
    }

    @SuppressLint("SetTextI18n")
    private void showOwnerPhoto(int position) {
        String photo = getOrderList.get(position).host.facePhoto;
        // Loaded asynchronously into the holder's image; a recycled row can briefly keep the
        // earlier photo until the new one arrives.
        AsyncImageLoader.loadImage(holder.owner_imageView, photo);
        holder.owner_imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Caches one row's child views; an instance lives in the row's tag and is refilled by
     * ComponentInit on every bind.
     */
    static class ViewHolder {
        TextView ownername, location_start, location_end, startDate, startTime, seatNum, tag, star_num, title0, title1, title2, title3, title4, title5, date0, date1, goTime_2, seatNum_2, viewNumber;
        ImageView owner_imageView, img1;
        LinearLayout item_layout, type, TigerAirStartTime, GeneralGoTime_layout, TigerAirGoTime_layout,TaxiTitle_layout;
        FrameLayout margin1, margin2;
    }
}

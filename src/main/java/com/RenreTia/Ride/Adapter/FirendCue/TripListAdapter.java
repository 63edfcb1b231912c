/*
 * Builds trip list rows showing the host's photo, host name, trip title and date span. getView
 * reuses a recycled row's ViewHolder from its tag, refreshes the views with findView, then fills
 * them in a fixed order through the shared holder field. showDate turns schedule times in
 * milliseconds into year/month/day text with one Calendar shared by all rows. It shows one date
 * for a single-schedule trip and a start~end range otherwise.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.TripList.TripListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

public class TripListAdapter extends ArrayAdapter<TripListRes.Result> {
    /**
     * One Calendar serves every row. showDate sets its time before each read, so nothing carries
     * over from the previous row.
     */
    private Calendar c = Calendar.getInstance();
    private ViewHolder holder;

    public TripListAdapter(Context context, ArrayList<TripListRes.Result> listData) {
        super(context, R.layout.trip_list, listData);
    }

    /**
     * 每個獨立Item顯示的內容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /** 一開始 assign view 時，將 holder 設置成 tag */
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.trip_list, parent, false);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Runs on every bind, so the holder points at the children of the row being returned.
        findView(convertView);
        showImage(position);
        showHostName(position);
        showName(position);
        showDate(position);

        return convertView;
    }

    /**
     * 結合xml裡的物件
     */
    private void findView(View convertView) {
        holder.circleimg = (ImageView) convertView.findViewById(R.id.circleimg);
        holder.tv_hostname = (TextView) convertView.findViewById(R.id.tv_hostname);
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
    }

    /**
     * 主揪頭像
     */
    private void showImage(int position) {
        AsyncImageLoader.loadImage(holder.circleimg, getItem(position).hostPhoto);
    }

    /**
     * 主揪名稱
     */
    private void showHostName(int position) {
        holder.tv_hostname.setText(getItem(position).hostName);
    }

    /**
     * 行程名稱
     */
    private void showName(int position) {
        holder.tv_name.setText(getItem(position).title);
    }

    /**
     * 行程開始到結束日期
     */
    private void showDate(int position) {
        // The first schedule's time in milliseconds is the start. schedules needs at least one
        // entry, and Calendar fields use the default time zone.
        c.setTimeInMillis(getItem(position).schedules[0].time);
        // Calendar.MONTH counts from zero, so 1 is added. Example: MONTH 2 and DATE 7 give
        // "/03/07" after the year.
        String date = String.format("%d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

        // Visibility is set on every bind, so a recycled row always shows its date.
        holder.tv_date.setVisibility(TextView.VISIBLE);
        /** 若旅遊只有一天，不顯示結束日 */
        if (getItem(position).schedules.length == 1) {
            // A single schedule shows only the start date.
            holder.tv_date.setText(date);

        } else {
            /** 旅遊結束時間 = schedules[schedules.length - 1], 取得結束時間日期 */
            c.setTimeInMillis(getItem(position).schedules[getItem(position).schedules.length - 1].time);
            // The last schedule gives the end date. Example: with three schedules, index 2 is read
            // and the text becomes "start~end". The start text holds only digits and slashes, so
            // using it as part of the format string adds no specifiers.
            holder.tv_date.setText(String.format(date + "~%d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)));

        }
    }

    /**
     * 每個獨立Item顯示的內容
     */
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_hostname;
        TextView tv_name;
        TextView tv_date;
    }
}

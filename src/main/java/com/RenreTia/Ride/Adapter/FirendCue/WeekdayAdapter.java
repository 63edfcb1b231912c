/*
 * Fills each list row with one Weekday's week and period text, and inflates weekday_list only when
 * no view is handed in for reuse. getView keeps a ViewHolder in each row's tag and points the
 * shared holder field at it. findView and setContent then fill that holder, so they must run after
 * the holder is chosen and in that order.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.GoogleAPI.Places.Weekday;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class WeekdayAdapter extends ArrayAdapter<Weekday> {

    /**
     * Points at the holder of the row being drawn and is swapped on every getView call, so
     * findView and setContent only ever act on the current row.
     */
    private ViewHolder holder;

    //建構子：參數1、Context；參數2、List資料
    public WeekdayAdapter(Context context, ArrayList<Weekday> list) {
        super(context, R.layout.weekday_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //取得LayoutInflater以建立view(即Layout)
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //尚未有view
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.weekday_list, parent,false);
            convertView.setTag(holder);  //convertView將holder記錄起來
        }
        else { //取得holder
            holder = (ViewHolder)convertView.getTag();
        }
        // Runs for new and reused views alike and binds the holder's TextViews before setContent
        // reads them.
        findView(convertView);  //取得TextView物件
        setContent(position);

        return convertView;
    }

    private void findView(View convertView){
        holder.tv_week = convertView.findViewById(R.id.tv_week);
        holder.tv_period = convertView.findViewById(R.id.tv_period);
    }

    /**
     * Reads the Weekday from the adapter by position and copies its week and period strings into
     * the bound views.
     */
    private void setContent(int position){
        holder.tv_week.setText(getItem(position).week);
        holder.tv_period.setText(getItem(position).period);
    }

    /*
      ViewHolder
      class內含所有要取得資料的variable，取回view後就可以將這些variable指向view，
      如此一來，之後只要取得holder就能修改資料，不必再重新指向。
     */
    static class ViewHolder {
        TextView tv_week,tv_period;
    }
}

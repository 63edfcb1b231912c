/*
 * Binds completed passenger orders to rows of order_find_list. getView resolves the shared holder,
 * then ComponentInit looks up the views, setText fills the addresses, seat count and price,
 * setRemainTime hides the countdown block, and setTime writes the departure date. The language
 * read once in the constructor decides whether English addresses are preferred.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.PassengerOrderDoneList.PassengerOrderDoneListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ListCalledCarAdapter extends ArrayAdapter<PassengerOrderDoneListRes.Results.Data> {

    private ArrayList<PassengerOrderDoneListRes.Results.Data> getOrderList;
    /**
     * Language code from shared settings, read only in the constructor; any value containing "zh"
     * shows the original addresses, and every other value prefers the English ones.
     */
    private String language;
    /**
     * Shared with the private helpers, which rely on getView having assigned it first.
     */
    private ViewHolder holder;

    public ListCalledCarAdapter(Context context, ArrayList<PassengerOrderDoneListRes.Results.Data> getOrderList) {
        super(context, R.layout.order_find_list, getOrderList);
        this.getOrderList = getOrderList;
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_find_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ComponentInit(convertView);
        setText(position);
        setRemainTime();
        setTime(position);
        return convertView;
    }

    // 設定相關文字
    private void setText(int position) {
        //語系匹配
        if (language.contains("zh")) {
            holder.location_start.setText(getOrderList.get(position).route.start.address);
        } else {
            // The English address is used only when it is non-null and non-empty; otherwise the
            // original address is shown.
            if (getOrderList.get(position).route.start.address_En != null &&
                    getOrderList.get(position).route.start.address_En.length() > 0) {
                holder.location_start.setText(getOrderList.get(position).route.start.address_En);
            } else {
                holder.location_start.setText(getOrderList.get(position).route.start.address);
            }
        }

        // An empty end address shows info_after_get_on in every language, so the English address
        // is not consulted in that case.
        if (getOrderList.get(position).route.end.address.equals("")) {
            holder.location_end.setText(getContext().getString(R.string.info_after_get_on));
        } else {
            if (language.contains("zh")) {
                holder.location_end.setText(getOrderList.get(position).route.end.address);
            } else {
                if (getOrderList.get(position).route.end.address_En != null &&
                        getOrderList.get(position).route.end.address_En.length() > 0) {
                    holder.location_end.setText(getOrderList.get(position).route.end.address_En);
                } else {
                    holder.location_end.setText(getOrderList.get(position).route.end.address);
                }
            }
        }

        holder.numOfPeople.setText(String.valueOf(getOrderList.get(position).seat.accept));
        // Completed orders never show the called-car banner, even on a reused row.
        holder.isCalled.setVisibility(View.GONE); //已叫車

        // The sign of price picks the caption: positive shows the integer part (250.7 shows
        // "250"), zero shows wait_quote, and negative shows jump_meter_fee.
        if (getOrderList.get(position).price > 0) {
            holder.seatNum.setText(String.valueOf((int)getOrderList.get(position).price));
        } else if (getOrderList.get(position).price == 0) {
            holder.seatNum.setText(getContext().getString(R.string.wait_quote));
        } else {
            holder.seatNum.setText(getContext().getString(R.string.jump_meter_fee));
        }
    }

    private void setRemainTime() {
        holder.diffTime.setVisibility(View.GONE); //已完成訂單不會有倒數時間
    }

    // 連結元件
    private void ComponentInit(View convertView) {
        holder.location_start = (TextView) convertView.findViewById(R.id.location_start);
        holder.location_end = (TextView) convertView.findViewById(R.id.location_end);
        holder.startDate = (TextView) convertView.findViewById(R.id.startDate);
        holder.numOfPeople = (TextView) convertView.findViewById(R.id.numOfPeople);
        holder.seatNum = (TextView) convertView.findViewById(R.id.seatNum);
        holder.diffTime = (FrameLayout) convertView.findViewById(R.id.diffTime);
        holder.isCalled = (LinearLayout) convertView.findViewById(R.id.isCalled);
    }

    // 設定時間
    private void setTime(int position) {
        // goTime is read as epoch milliseconds and formatted in the Asia/Taipei zone. The pattern
        // places the year at characters 0–3, the month at 5–6, the day at 8–9 and HH:mm at 11–15.
        // These pieces are rejoined as "yyyy/MM/dd - HH:mm", and the trailing am/pm field is
        // dropped.
        long goTime = getOrderList.get(position).goTime;
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");
        formatDate.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
        // The calendar only carries the instant; output follows formatDate's Asia/Taipei zone, not
        // the calendar's own zone.
        GregorianCalendar ca1 = new GregorianCalendar();
        ca1.setTimeInMillis(goTime);
        String year = formatDate.format(ca1.getTime()).substring(0, 4);
        String month = formatDate.format(ca1.getTime()).substring(5, 7);
        String date = formatDate.format(ca1.getTime()).substring(8, 10);
        String time = formatDate.format(ca1.getTime()).substring(11, 16);
        holder.startDate.setText(year + "/" + month + "/" + date + " - " + time);
    }

    static class ViewHolder {
        TextView location_start; // 出發地點
        TextView location_end; // 目的地
        TextView startDate; // 搭乘時間
        TextView numOfPeople; // 人數
        TextView seatNum; // 價錢
        FrameLayout diffTime; // 倒數時間區塊
        LinearLayout isCalled; // 已叫車訊息
    }
}

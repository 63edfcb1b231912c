/*
 * Binds in-progress passenger orders to rows of order_find_list. Besides the addresses and price,
 * it splits each order's diffTime into a countdown in days, hours and minutes. The status block's
 * colour and message come from the immediate flag, orderState, and whether that countdown has
 * reached zero. getView sets the shared holder, then ComponentInit, setText, setStartDate and
 * setRemainTime run on it in that order.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.PassengerProgressOrderList.PassengerProgressOrderListRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ListCallingCarAdapter extends ArrayAdapter<PassengerProgressOrderListRes.Results.Data> {

    /**
     * Backing list for position lookups, kept alongside the superclass's copy of the same
     * reference.
     */
    private ArrayList<PassengerProgressOrderListRes.Results.Data> getOrderList;
    private String language;
    private ViewHolder holder;

    public ListCallingCarAdapter(Context context, ArrayList<PassengerProgressOrderListRes.Results.Data> getOrderList) {
        super(context, R.layout.order_find_list, getOrderList);
        this.getOrderList = getOrderList;
        // Read once here; a value containing "zh" shows original addresses, and any other value
        // prefers the English ones.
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
        setStartDate(position);
        setRemainTime(position);

        return convertView;
    }

    // 設定相關文字
    private void setText(int position) {
        //語系
        if (language.contains("zh")) {
            holder.location_start.setText(getOrderList.get(position).route.start.address);
        } else {
            // The English address is used only when non-null and non-empty, falling back to the
            // original address.
            if (getOrderList.get(position).route.start.address_En != null &&
                    getOrderList.get(position).route.start.address_En.length() > 0) {
                holder.location_start.setText(getOrderList.get(position).route.start.address_En);
            }else {
                holder.location_start.setText(getOrderList.get(position).route.start.address);
            }
        }
        // An empty end address shows info_after_get_on regardless of language.
        if (getOrderList.get(position).route.end.address.equals("")) {
            holder.location_end.setText(getContext().getString(R.string.info_after_get_on));
        } else {
            if (language.contains("zh")) {
                holder.location_end.setText(getOrderList.get(position).route.end.address);
            } else {
                if (getOrderList.get(position).route.end.address_En != null &&
                        getOrderList.get(position).route.end.address_En.length() > 0) {
                    holder.location_end.setText(getOrderList.get(position).route.end.address_En);
                }else {
                    holder.location_end.setText(getOrderList.get(position).route.end.address);
                }
            }
        }

        holder.numOfPeople.setText(String.valueOf(getOrderList.get(position).seat.accept));
        // Mode 1 shows car_designated in place of any price, so price is not consulted for those
        // orders.
        if(getOrderList.get(position).mode == 1){ //指定司機 顯示指定車
            holder.seatNum.setText(getContext().getString(R.string.car_designated));
        } else {
            // The sign of price picks the caption: positive shows the integer part (300.9 shows
            // "300"), zero shows wait_quote, and negative shows jump_meter_fee.
            if (getOrderList.get(position).price > 0) {
                holder.seatNum.setText(String.valueOf((int)getOrderList.get(position).price));
            } else if (getOrderList.get(position).price == 0) {
                holder.seatNum.setText(getContext().getString(R.string.wait_quote));
            } else {
                holder.seatNum.setText(getContext().getString(R.string.jump_meter_fee));
            }
        }
    }

    /**
     * diffTime is treated as milliseconds and clamped at zero, so a departure already past counts
     * as a countdown of 0. Leftover seconds are dropped, so anything under 60,000 ms also yields 0
     * days, 0 hours and 0 minutes, which the branches below treat as time reached.
     */
    private void setRemainTime(int position) {
        //距離訂單出發時間
        long diffTime = Math.max(0L, getOrderList.get(position).diffTime);

        //換算天、時、分的倒數時間
        int days = (int) (diffTime / (1000 * 60 * 60 * 24));
        // Hours and minutes subtract the larger units already counted. For 90,061,000 ms: days =
        // 1; hours = 25 - 24 = 1; minutes = 1501 - (60 + 1440) = 1. The final 1,000 ms is lost.
        int hours = (int) ((diffTime / (1000 * 60 * 60)) - (days * 24));
        int minutes = (int) ((diffTime / (1000 * 60)) - ((hours * 60) + (days * 24 * 60)));

        // Shown on every call; the same layout has this block hidden in the completed-order list.
        holder.diffTime.setVisibility(View.VISIBLE);

        // An immediate order in orderState 2 shows the orange success message no matter how much
        // countdown remains.
        if(getOrderList.get(position).isImmediate) { //即時單
            if (getOrderList.get(position).orderState == 2) {
                holder.diffTime.setBackgroundColor(Color.parseColor("#e4af38")); //橘色
                holder.remaintime.setTextColor(Color.WHITE);
                holder.remaintime.setText(getContext().getString(R.string.order_success_instant_call));
            } else {
                // An immediate order not in state 2 turns red once less than a minute remains, and
                // stays grey before that.
                if (days == 0 && hours == 0 && minutes == 0) { //即時訂單 已超時
                    holder.diffTime.setBackgroundColor(Color.parseColor("#F92525")); //紅色
                    holder.remaintime.setTextColor(Color.WHITE);
                    holder.remaintime.setText(getContext().getString(R.string.order_time_passed));
                } else { //單還未打給司機 但未超時
                    holder.diffTime.setBackgroundColor(Color.parseColor("#DBDCDC")); //灰色
                    holder.remaintime.setTextColor(Color.parseColor("#999799"));
                    holder.remaintime.setText(getContext().getString(R.string.order_has_not_created_instant_call));
                }
            }
        }else{ //預約單
            // For a booked order whose countdown has run out, state 2 shows green with the arrival
            // message, and any other state shows red as overdue.
            if (days == 0 && hours == 0 && minutes == 0) {
                if (getOrderList.get(position).orderState == 2) { //出發時間已到
                    holder.diffTime.setBackgroundColor(Color.parseColor("#36bf47")); //綠色
                    holder.remaintime.setTextColor(Color.WHITE);
                    holder.remaintime.setText(getContext().getString(R.string.departure_time_arrived_msg));
                } else { // 已超過出發時間
                    holder.diffTime.setBackgroundColor(Color.parseColor("#F92525")); //紅色
                    holder.remaintime.setTextColor(Color.WHITE);
                    holder.remaintime.setText(getContext().getString(R.string.order_time_passed));
                }
            } else {
                // With time remaining, state 2 uses orange with white text, and every other state
                // uses grey text on a grey block.
                if (getOrderList.get(position).orderState == 2 ) {
                    // 成功叫到車
                    holder.diffTime.setBackgroundColor(Color.parseColor("#e4af38")); //橘色
                    holder.remaintime.setTextColor(Color.WHITE);

                    // Detail shrinks with distance: under an hour gives minutes only, under a day
                    // gives hours and minutes, and otherwise days, hours and minutes. For example,
                    // 0 days, 2 hours and 5 minutes uses the hour string with 2 and 5.
                    if (days == 0 && hours == 0) { // 不到一小時
                        holder.remaintime.setText(getContext().getString(R.string.num_order_success_departure_time_min, minutes));
                    } else if (days == 0){
                        holder.remaintime.setText(getContext().getString(R.string.num_order_success_departure_time_hour, hours, minutes));
                    } else {
                        // 超過一天
                        holder.remaintime.setText(getContext().getString(R.string.num_order_success_departure_time_day, days, hours, minutes));
                    }
                } else {
                    // 尚未叫到司機 文字灰色
                    holder.diffTime.setBackgroundColor(Color.parseColor("#DBDCDC")); //灰色
                    holder.remaintime.setTextColor(Color.parseColor("#999799"));
                    // Same three granularities as the success branch, using the fail strings.
                    if (days == 0 && hours == 0) { // 不到一小時
                        holder.remaintime.setText(getContext().getString(R.string.num_order_fail_departure_time_min, minutes));
                    } else if (days == 0){
                        holder.remaintime.setText(getContext().getString(R.string.num_order_fail_departure_time_hour, hours, minutes));
                    } else {
                        // 超過一天
                        holder.remaintime.setText(getContext().getString(R.string.num_order_fail_departure_time_day, days, hours, minutes));
                    }

                }
            }
        }

        // 有叫到車 顯示已叫車訊息
        if(getOrderList.get(position).orderState == 1) {
            // The banner depends only on orderState 1, independent of the state-2 checks above, so
            // it can appear together with a grey or red status block.
            holder.isCalled.setVisibility(View.VISIBLE); //已叫車訊息
        } else {
            holder.isCalled.setVisibility(View.GONE);
        }
    }

    // 連結元件
    private void ComponentInit(View convertView) {
        // The views are looked up again on every call, including reused rows.
        holder.location_start = (TextView) convertView.findViewById(R.id.location_start);
        holder.location_end = (TextView) convertView.findViewById(R.id.location_end);
        holder.startDate = (TextView) convertView.findViewById(R.id.startDate);
        holder.numOfPeople = (TextView) convertView.findViewById(R.id.numOfPeople);
        holder.seatNum = (TextView) convertView.findViewById(R.id.seatNum);
        holder.remaintime = (TextView) convertView.findViewById(R.id.remaintime);
        holder.diffTime = (FrameLayout) convertView.findViewById(R.id.diffTime);
        holder.isCalled = (LinearLayout) convertView.findViewById(R.id.isCalled);
    }

    /**
     * Uses the same fixed-position substrings as the completed list, formatted in the Asia/Taipei
     * zone. Immediate orders replace the HH:mm part with the instant label, giving "yyyy/MM/dd - "
     * followed by that text.
     */
    private void setStartDate(int position) {
        long goTime = getOrderList.get(position).goTime;
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa", Locale.TAIWAN);
        formatDate.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Taipei"));
        GregorianCalendar ca1 = new GregorianCalendar();
        ca1.setTimeInMillis(goTime);
        String year = formatDate.format(ca1.getTime()).substring(0, 4);
        String month = formatDate.format(ca1.getTime()).substring(5, 7);
        String date = formatDate.format(ca1.getTime()).substring(8, 10);
        String time = formatDate.format(ca1.getTime()).substring(11, 16);
        holder.startDate.setText(year + "/" + month + "/" + date + " - " + (getOrderList.get(position).isImmediate ? getContext().getString(R.string.instant) : time));
    }

    static class ViewHolder {
        TextView location_start; // 出發地點
        TextView location_end; // 目的地
        TextView startDate; // 搭乘時間
        TextView numOfPeople; // 人數
        TextView seatNum; // 價錢
        TextView remaintime; // 訂單狀態
        FrameLayout diffTime; // 倒數時間區塊
        LinearLayout isCalled; // 已叫車訊息
    }
}

/*
 * Builds one row per passenger in an order's detail list. Each row shows the photo, seat and
 * luggage counts, departure time, name, rating, phone, route and a permission marker. getView
 * inflates a fresh row, and ComponentInit stores that row's child views in instance fields. Each
 * Show* helper then fills one of those fields from passenger_list at the given position, so the
 * helpers depend on ComponentInit having run first for the same row. The static orderState is
 * shared by every instance and decides whether the phone block appears, so it must be set before
 * rows are drawn.
 */
package com.RenreTia.Ride.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderDetail.Passenger;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ListOrderHitchhikeDetailAdapter extends ArrayAdapter<Passenger> {
    private ArrayList<Passenger> passenger_list;
    private ImageView facebook_photo;
    private TextView name;
    private TextView phone;
    private TextView baggage;
    private TextView local_textView_start;
    private TextView local_textView_end;
    private TextView grade;
    private TextView seatNum;
    private TextView time_text;
    private TextView gotime;
    /**
     * Shared by all instances and read only by ShowPhone: a value of 2 shows the phone block, and
     * any other value hides it.
     */
    public static int orderState;
    private FrameLayout allow;
    private LinearLayout phone_layout;
    /**
     * Holds the row being built; the widget fields above point into this row until the next
     * getView call replaces them.
     */
    private View rowView;

    public ListOrderHitchhikeDetailAdapter(Context context, ArrayList<Passenger> passenger_list) {
        super(context, R.layout.order_hitchhike_detail_list, passenger_list);
        this.passenger_list = passenger_list;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row instead of recycling one, and
        // the widget fields never mix two rows.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //顯示
        rowView = inflater.inflate(R.layout.order_hitchhike_detail_list, parent, false);
        // Must come before the Show* calls, which write to the fields this sets.
        ComponentInit(rowView);
        ShowFacePhoto(position);
        ShowSeatNum(position);
        ShowBaggageNum(position);
        ShowGoTime(position);
        ShowName(position);
        ShowGrade(position);
        ShowPhone(position);
        ShowLocal(position);
        ShowAllow(position);

        return rowView;
    }

    private void ShowBaggageNum(int position) {
        baggage.setText(String.valueOf(passenger_list.get(position).luggage));

    }

    private void ShowGoTime(int position) {
        Calendar cal = Calendar.getInstance();
        // Uses the device's default time zone, and each part is zero-padded below, so 7 hours 5
        // minutes becomes "07:05".
        cal.setTimeInMillis(passenger_list.get(position).goTime);
        String hh = cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY):String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String mm = cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE):String.valueOf(cal.get(Calendar.MINUTE));
        gotime.setText(hh+":"+mm);
    }

    private void ComponentInit(View view) {
        facebook_photo = (ImageView) view.findViewById(R.id.facebook_photo);
        name = (TextView) view.findViewById(R.id.name);
        local_textView_start = (TextView) view.findViewById(R.id.local_textView_start);
        local_textView_end = (TextView) view.findViewById(R.id.local_textView_end);
        grade = (TextView) view.findViewById(R.id.grade);
        time_text = (TextView) view.findViewById(R.id.time_text);
        seatNum = (TextView) view.findViewById(R.id.seatNum);
        gotime = (TextView) view.findViewById(R.id.gotime);
        baggage = (TextView) view.findViewById(R.id.baggage);
        phone = (TextView) view.findViewById(R.id.phone);
        allow = (FrameLayout) view.findViewById(R.id.allow);
        phone_layout = (LinearLayout) view.findViewById(R.id.phone_layout);
    }

    @SuppressLint("SetTextI18n")
    private void ShowFacePhoto(int position) {//載入使用者相片
        String photo = passenger_list.get(position).facePhoto;
        // The photo string is handed to the asynchronous loader, so the image may appear after the
        // row is already on screen.
        AsyncImageLoader.loadImage(facebook_photo, photo);
        facebook_photo.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void ShowSeatNum(int position) {
        seatNum.setText(String.valueOf(passenger_list.get(position).seatNum));
    }

    @SuppressLint("SetTextI18n")
    private void ShowName(int position) {
        name.setText(String.valueOf(passenger_list.get(position).name));
    }

    private void ShowGrade(int position) {
        // "#.#" keeps at most one decimal and drops a trailing zero, so 4.0 shows as "4" and 3.46
        // as "3.5".
        DecimalFormat df = new DecimalFormat("#.#");
        grade.setText(String.valueOf(df.format(passenger_list.get(position).grade)));
        // A grade of exactly 0 replaces the number just set with the no-review text.
        if (passenger_list.get(position).grade == 0) {
            grade.setText(getContext().getString(R.string.no_review));
        }
    }

    @SuppressLint("SetTextI18n")
    private void ShowPhone(int position) {
        // Hidden first and shown only when the shared orderState is 2, so the phone block appears
        // in that state alone.
        phone_layout.setVisibility(View.GONE);
        if (orderState == 2) {
            phone_layout.setVisibility(View.VISIBLE);
        }
        phone.setText(String.valueOf(passenger_list.get(position).phone));
        // An empty phone string is replaced by the "no" text; equals is called on phone, so the
        // field must not be null.
        if (passenger_list.get(position).phone.equals("")) {
            phone.setText(getContext().getString(R.string.no));
        }
    }

    @SuppressLint("SetTextI18n")
    private void ShowLocal(int position) {
        local_textView_start.setText(passenger_list.get(position).start.address);
        local_textView_end.setText(passenger_list.get(position).end.address);
    }


    private void ShowAllow(int position) {
        // Allowed passengers get the marker hidden and any pulse removed; the rest get it shown
        // and pulsing.
        if (passenger_list.get(position).isAllow) {
            allow.setVisibility(View.GONE);
            animate(false, allow);
        } else {
            allow.setVisibility(View.VISIBLE);
            animate(true, allow);
        }
    }

    private void animate(boolean isNotification, FrameLayout item) {
        // Any running animation is cleared first, so a call with false just stops the pulse.
        item.clearAnimation();
        if (isNotification) {
            // Fades alpha between 0.1 and 1.0 over 1000 ms, reversing each time, and repeats until
            // cleared.
            Animation animation = new AlphaAnimation(0.1f, 1.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            item.setAnimation(animation);
            animation.start();
        }

    }
}

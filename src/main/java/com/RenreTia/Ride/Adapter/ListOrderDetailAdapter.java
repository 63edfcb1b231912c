/*
 * Binds the passengers of an order to rows of a detail list. Each `getView` call inflates a fresh
 * row, and `ComponentInit` stores that row's child views in adapter fields. The `Show*` helpers
 * then fill those fields, so they must run after `ComponentInit` within the same call. The UI
 * language is read once in the constructor and chooses between Chinese and English addresses.
 * `orderState`, set from outside, is read at bind time to decide whether the phone number is
 * shown; rows that already exist keep their old state until they are bound again.
 */
package com.RenreTia.Ride.Adapter;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.DataType.OrderDetail.Passenger;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListOrderDetailAdapter extends ArrayAdapter<Passenger> {
    /**
     * These view fields point at the most recently inflated row and are overwritten on each
     * `getView` call.
     */
    private TextView name,local_textView_start,local_textView_end,grade, seatNum, phone;
    private LinearLayout phone_layout;
    private FrameLayout allow;
    private View rowView;

    /**
     * Captured once in the constructor. A language change made later is not seen by this adapter
     * instance.
     */
    private String language;

    /**
     * Stays 0 until `setOrderState` is called. Only the value 2 makes the phone layout visible.
     */
    private int orderState;


    public ListOrderDetailAdapter(Context context, ArrayList<Passenger> objects) {
        super(context, R.layout.order_detail_list, objects);
        language = DataManager.getInstance().getLanguage();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and `convertView` is never reused.
        rowView = inflater.inflate(R.layout.order_detail_list, parent, false);
        ComponentInit(rowView);

        ShowFacePhoto(position);
        ShowSeatNum(position);
        ShowName(position);
        ShowGrade(position);
        ShowPhone(position);
        ShowLocal(position);
        ShowAllow(position);

        return rowView;
    }

    private void ComponentInit(View rowView){
        facebook_photo = rowView.findViewById(R.id.facebook_photo);
        name = rowView.findViewById(R.id.name);
        local_textView_start = rowView.findViewById(R.id.local_textView_start);
        local_textView_end = rowView.findViewById(R.id.local_textView_end);
        grade = rowView.findViewById(R.id.grade);
        seatNum = rowView.findViewById(R.id.seatNum);
        phone = rowView.findViewById(R.id.phone);
        allow = rowView.findViewById(R.id.allow);
        phone_layout = rowView.findViewById(R.id.phone_layout);
    }

    private ImageView facebook_photo;
    private void ShowFacePhoto(int position){
        final String u = this.getItem(position).facePhoto;
        AsyncImageLoader.loadImage(facebook_photo, u);
        facebook_photo.setVisibility(View.VISIBLE);

    }

    private void ShowSeatNum(int position){
        // The seat count and luggage count fill the two arguments of the `num_seat_baggage`
        // string.
        seatNum.setText(this.getContext().getString(R.string.num_seat_baggage, this.getItem(position).seatNum, this.getItem(position).luggage));
    }

    private void ShowName(int position){
        name.setText(String.valueOf(this.getItem(position).name));
    }

    private void ShowGrade(int position){
        // Rounds to one decimal, e.g. 4.36 becomes "4.4". A grade of exactly 0 is then replaced by
        // the `no_review` text.
        DecimalFormat f = new DecimalFormat("#.#");
        grade.setText(f.format(this.getItem(position).grade));
        if(this.getItem(position).grade == 0) grade.setText(this.getContext().getString(R.string.no_review));
    }

    private void ShowPhone(int position){
        // Hidden by default; shown only while `orderState` is 2.
        phone_layout.setVisibility(View.GONE);
        if(orderState == 2){
            phone_layout.setVisibility(View.VISIBLE);
        }
        phone.setText(String.valueOf(this.getItem(position).phone));
        // An empty phone string is replaced by the `no` text. `equals` is called on `phone`, so
        // the value must be non-null.
        if(this.getItem(position).phone.equals("")) phone.setText(this.getContext().getString(R.string.no));
    }

    private void ShowLocal(int position){
        // A language containing "zh" uses `address`. Any other language prefers `address_En` when
        // it is non-null and non-empty, and otherwise falls back to `address`.
        if(language.contains("zh")) {
            local_textView_start.setText(this.getItem(position).start.address);
        }else{
            if(this.getItem(position).start.address_En != null && this.getItem(position).start.address_En.length() > 0) local_textView_start.setText(this.getItem(position).start.address_En);
            else local_textView_start.setText(this.getItem(position).start.address);
        }

        // An empty end address shows the `info_after_get_on` text instead. Otherwise the same
        // language rule as for the start address applies.
        if(this.getItem(position).end.address.equals("")){
            local_textView_end.setText(this.getContext().getString(R.string.info_after_get_on));
        }else{
            if(language.contains("zh")) {
                local_textView_end.setText(this.getItem(position).end.address);
            }else {
                 if(this.getItem(position).end.address_En != null&&this.getItem(position).end.address_En.length() > 0 ){
                     local_textView_end.setText(this.getItem(position).end.address_En);
                 }else{
                     local_textView_end.setText(this.getItem(position).end.address);
                 }
            }
        }

    }

    private void ShowAllow(int position){
        // For an allowed passenger the `allow` frame is hidden and any running animation is
        // cleared. Otherwise the frame is shown and made to pulse.
        if(this.getItem(position).isAllow == true){
            allow.setVisibility(View.GONE);
            animate(false, allow);

        }else {
            allow.setVisibility(View.VISIBLE);
            animate(true,allow);
        }
    }


    /**
     * Always clears the frame's current animation first. With `inOrOut` true, it then fades alpha
     * from 0.1 to 1 over 1000 ms, repeating forever in reverse, so one full fade in and out takes
     * 2000 ms. With false, only the clear happens.
     */
    private void animate(boolean inOrOut,FrameLayout frameLayout) {
        frameLayout.clearAnimation();
        if (inOrOut) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.10f, 1.00f);
            fadeIn.setDuration(1000);
            fadeIn.setRepeatCount(Animation.INFINITE);
            fadeIn.setRepeatMode(Animation.REVERSE);
            frameLayout.setAnimation(fadeIn);
            fadeIn.start();
        }
    }

    /**
     * Affects only rows bound after this call, since `ShowPhone` reads the value during `getView`.
     */
    public void setOrderState(int type){
        this.orderState = type;
    }


}

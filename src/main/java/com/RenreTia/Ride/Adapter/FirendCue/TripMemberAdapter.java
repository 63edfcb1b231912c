/*
 * Binds each trip member to a trip_member row with avatar, name, a delete button and a two-entry
 * permission spinner, and sends that member's edits through DataManager. getView looks up the
 * child views only when it inflates a row, and recycled rows reuse the references tagged on them.
 * It then runs the image, name, delete and spinner steps, all writing through the shared holder
 * field. The delete button and a spinner change both build a TripMemberEditReq with the trip ID
 * given at construction and the member's userID. Only the delete path then calls the
 * AdapterListener.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class TripMemberAdapter extends ArrayAdapter<TripMemberRes.Result> {
    /**
     * Copied into every edit request this adapter sends.
     */
    private String tripID;
    private AdapterListener adapterListener;
    /**
     * Holds the views of the row being bound. getView sets it before any helper writes through it.
     */
    private ViewHolder holder;

    /**
     * Gets the row position after the delete button has passed its removal request to DataManager.
     */
    public interface AdapterListener{
        void onClick(int i);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public TripMemberAdapter(Context context, ArrayList<TripMemberRes.Result> listData, String tripID) {
        super(context, R.layout.trip_member, listData);
        this.tripID = tripID;
    }

    /**
     * 每個獨立Item顯示的內容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /** 一開始 assign view 時，將 holds 設置成 tag
         *  每次 recycle convertView 時，可以複用不用每次都 findViewById()
         */
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = vi.inflate(R.layout.trip_member, parent, false);

            // Lookups happen once per inflated row. A recycled row brings its references back
            // through getTag.
            findView(convertView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Each step reads getItem(position) and writes through holder, so the holder must be
        // assigned above before these run.
        showImage(position);
        showName(position);
        showDelete(position);
        initSpinner(position);


        return convertView;
    }

    /** 結合xml裡的物件 */
    private void findView(View convertView) {
        holder.circleimg=(ImageView)convertView.findViewById(R.id.circleimg);
        holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
        holder.tv_text=(TextView)convertView.findViewById(R.id.tv_text);
        holder.btn_delete=(Button)convertView.findViewById(R.id.btn_delete);
        holder.spinner=(Spinner)convertView.findViewById(R.id.spinner);
    }

    /** 使用者頭像 */
    private void showImage(int position) {
        AsyncImageLoader.loadImage(holder.circleimg, getItem(position).photo);
    }

    /** 使用者名稱 */
    private void showName(int position) {
        holder.tv_name.setText(getItem(position).name);
    }

    /** 刪除鈕 */
    private void showDelete(int position){
        // State 1 makes the button INVISIBLE rather than GONE, so it keeps its layout space.
        holder.btn_delete.setVisibility((getItem(position).state == 1)?Button.INVISIBLE:Button.VISIBLE);
        // The listener is set again on each bind and captures the current position, so a recycled
        // row targets its current item.
        holder.btn_delete.setOnClickListener(v -> {
            // The edit is handed to DataManager before the listener receives the position.
            doTripMemberEdit(position, 4); // 移除
            adapterListener.onClick(position);
        });
    }

    /** 下拉式選單狀態 */
    private void initSpinner(int position){
        /** 主揪、管理者固定顯示可編輯 */
        holder.tv_text.setVisibility((getItem(position).state == 1)?TextView.VISIBLE:TextView.GONE);
        // State 1 shows tv_text in place of the spinner. Spinner index i stands for state i + 2,
        // so state 3 selects index 1. States 0 and 1 leave the selection unset.
        holder.spinner.setVisibility((getItem(position).state == 1)?Spinner.INVISIBLE:Spinner.VISIBLE);

        /** spinner ui */
        holder.spinner.setAdapter(new TripMemberSpinnerAdapter());

        /** spinner state */
        if (getItem(position).state > 1)
            holder.spinner.setSelection(getItem(position).state-2);


        // setSelection above can fire onItemSelected, so the listener compares against the stored
        // state before sending anything.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 0 and state 1 are excluded here. Any other state, including 0, can
                // be overwritten when it differs from i + 2.
                if (position != 0 && getItem(position).state != 1) {
                    // Example: state 2 with setSelection(0) fires i = 0, and 0 + 2 equals 2, so
                    // nothing is sent. If the user then picks index 1, the state becomes 3 and a
                    // mode 3 request is sent.
                    if (getItem(position).state != i + 2) {
                        getItem(position).state = i + 2; // 解決Spinner setSelection(index),會執行onItemSelected()
                        // The state is written before the request, so the mode equals the new
                        // state, and a rebind selects the matching index.
                        doTripMemberEdit(position, getItem(position).state);
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /** 編輯行程成員 */
    private void doTripMemberEdit(int position, int mode) {
        // Each request targets exactly one member: this row's userID is the only entry in
        // targetIDs.
        TripMemberEditReq tripMemberEditReq = new TripMemberEditReq();
        tripMemberEditReq.tripID = tripID;
        tripMemberEditReq.mode = mode;
        tripMemberEditReq.targetIDs = new String[]{getItem(position).userID};

        DataManager.getInstance().updateTripMemberEditData(tripMemberEditReq);
    }


    /** 每個獨立Item顯示的內容 */
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_name;
        TextView tv_text;
        Button   btn_delete;
        Spinner spinner;
    }
}

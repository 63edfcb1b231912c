/*
 * Binds each pocket member to a trip_member row showing avatar, name, a delete button and a
 * two-entry permission spinner, and sends that member's edits through DataManager. getView takes a
 * recycled row's ViewHolder from its tag, refreshes the child views with findView, then runs the
 * image, name, delete and spinner steps in that order. Every step reads the item at the row's
 * position and writes through the shared holder field, so getView must set holder before any step
 * runs. The delete button and a spinner change both build a PocketMemberEditReq with the pocket ID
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

import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class PocketMemberAdapter extends ArrayAdapter<PocketMemberRes.Result> {
    /**
     * Copied into every edit request this adapter sends, for every row.
     */
    private String pocketID;
    private AdapterListener adapterListener;
    /**
     * Holds the views of the row being bound right now. getView sets it, and the helper methods
     * then write through it, so it is only valid during one getView call.
     */
    private ViewHolder holder;

    /**
     * Gets the row position after the delete button has passed its removal request to DataManager.
     */
    public interface AdapterListener {
        void onClick(int i);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * listData becomes the ArrayAdapter's backing list, so each getItem(position) below reads from
     * it.
     */
    public PocketMemberAdapter(Context context, ArrayList<PocketMemberRes.Result> listData, String pocketID) {
        super(context, R.layout.trip_member, listData);
        this.pocketID = pocketID;
    }

    /**
     * 每個獨立Item顯示的內容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        /** 一開始 assign view 時，將 holder 設置成 tag */
        if (convertView == null) {
            holder = new ViewHolder();

            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = vi.inflate(R.layout.trip_member, parent, false);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Runs on every bind, for new and recycled rows alike, so the holder always points at the
        // children of the row being returned.
        findView(convertView);
        showImage(position);
        showName(position);
        showDelete(position);
        initSpinner(position);


        return convertView;
    }

    /**
     * 結合xml裡的物件
     */
    private void findView(View convertView) {
        holder.circleimg = (ImageView) convertView.findViewById(R.id.circleimg);
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
        holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
        holder.spinner = (Spinner) convertView.findViewById(R.id.spinner);

    }

    /**
     * 使用者頭像
     */
    private void showImage(int position) {
        AsyncImageLoader.loadImage(holder.circleimg, getItem(position).photo);
    }

    /**
     * 使用者名稱
     */
    private void showName(int position) {
        holder.tv_name.setText(getItem(position).name);
    }

    /**
     * 刪除鈕
     */
    private void showDelete(int position) {
        // State 1 makes the button INVISIBLE rather than GONE, so it still keeps its layout space.
        holder.btn_delete.setVisibility((getItem(position).state == 1) ? Button.INVISIBLE : Button.VISIBLE);
        // The lambda captures this bind's position. It is set again on every bind, so a recycled
        // row sends edits for its current item.
        holder.btn_delete.setOnClickListener(v -> {
            // The edit is handed to DataManager before the listener is told about the position.
            doPocketMemberEdit(position, 4); // 移除
            adapterListener.onClick(position);
        });
    }

    /**
     * 下拉式選單狀態
     */
    private void initSpinner(int position) {
        /** 主揪、管理者固定顯示可編輯 */
        holder.tv_text.setVisibility((getItem(position).state == 1) ? TextView.VISIBLE : TextView.GONE);
        // State 1 shows tv_text in place of the spinner. Spinner index i stands for state i + 2,
        // so state 3 selects index 1 and state 2 selects index 0. States 0 and 1 leave the
        // selection unset.
        holder.spinner.setVisibility((getItem(position).state == 1) ? Spinner.INVISIBLE : Spinner.VISIBLE);

        /** spinner ui */
        holder.spinner.setAdapter(new TripMemberSpinnerAdapter());

        /** spinner state */
        if (getItem(position).state > 1)
            holder.spinner.setSelection(getItem(position).state - 2);


        // setSelection above can fire onItemSelected, so the listener must tell a real change from
        // a call that only echoes the stored state.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The row at position 0 never sends an edit from its spinner.
                if (position != 0) {
                    // Example: state 3 with setSelection(1) fires i = 1, and 1 + 2 equals 3, so
                    // nothing is sent. If the user then picks index 0, state becomes 2 and a mode
                    // 2 request goes out. Rows with state 0 or 1 never write back.
                    if (getItem(position).state > 1 && getItem(position).state != i + 2) {
                        getItem(position).state = i + 2; // 解決Spinner setSelection(index),會執行onItemSelected()
                        // The new state is stored before the request, so the request's mode equals
                        // the stored state, and a later rebind selects the matching index.
                        doPocketMemberEdit(position, getItem(position).state);
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * 編輯行程成員
     */
    private void doPocketMemberEdit(int position, int mode) {
        // Each request targets exactly one member: targetIDs holds only this row's userID.
        PocketMemberEditReq pocketMemberEditReq = new PocketMemberEditReq();
        pocketMemberEditReq.pocketID = pocketID;
        pocketMemberEditReq.mode = mode;
        pocketMemberEditReq.targetIDs = new String[]{getItem(position).userID};

        DataManager.getInstance().updatePocketMemberEditData(pocketMemberEditReq);
    }

    /**
     * 每個獨立Item顯示的內容
     */
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_name;
        TextView tv_text;
        Button btn_delete;
        Spinner spinner;
    }
}

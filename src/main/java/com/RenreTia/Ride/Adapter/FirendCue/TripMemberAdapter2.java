/*
 * Lists trip members in invite_friend_list2 rows with avatar, name and an invite button, and
 * filters them by name. The ArrayList passed in serves as both the ArrayAdapter's backing data and
 * the list field. comparison is a separate copy holding the full set. filter rebuilds list from
 * comparison, so entries must go through comparisonAdd or comparisonRemove to last past the next
 * filter. Pressing invite sends a mode 1 TripMemberEditReq for that member to DataManager and then
 * calls the AdapterListener with the position.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class TripMemberAdapter2 extends ArrayAdapter<TripMemberRes.Result> {
    private String tripID;
    /**
     * This is the same ArrayList object the adapter displays, so clearing or refilling it changes
     * the rows directly.
     */
    private ArrayList<TripMemberRes.Result> list;
    /**
     * This is the full set filter draws from. It is copied once at construction and is not
     * affected by later edits to list.
     */
    private ArrayList<TripMemberRes.Result> comparison;
    private AdapterListener adapterListener;
    private ViewHolder holder;

    public interface AdapterListener {
        void onClick(int i);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public TripMemberAdapter2(Context context, ArrayList<TripMemberRes.Result> listData, String tripID) {
        super(context, R.layout.invite_friend_list2, listData);
        this.list = listData;
        // A separate copy is needed because filter clears list. Otherwise the entries to restore
        // would be gone.
        this.comparison = new ArrayList<>(list);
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

            convertView = vi.inflate(R.layout.invite_friend_list2, parent, false);

            // Lookups run only for newly inflated rows. Recycled rows reuse the holder stored in
            // their tag.
            findView(convertView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        /** 使廢棄物件隱藏 */
        View invite_checkBox = convertView.findViewById(R.id.invite_checkBox);
        // The checkbox is hidden on every bind, so reused rows stay hidden too.
        invite_checkBox.setVisibility(View.GONE);


        showImage(position);
        showName(position);
        // The invite listener is set again on each bind with the position now shown.
        setListen(position);

        return convertView;
    }

    /**
     * 結合xml裡的物件
     */
    private void findView(View convertView) {
        holder.circleimg = (ImageView) convertView.findViewById(R.id.circleimg);
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.btn_invite = (Button) convertView.findViewById(R.id.btn_invite);

    }

    /**
     * 使用者頭像
     */
    private void showImage(int position) {
        // Reads list directly. It is the object getItem uses too, so positions agree after
        // filtering.
        AsyncImageLoader.loadImage(holder.circleimg, list.get(position).photo);
    }

    /**
     * 使用者名稱
     */
    private void showName(int position) {
        holder.tv_name.setText(list.get(position).name);

    }

    /**
     * 點擊事件
     */
    private void setListen(int position) {
        /** 邀請鈕 */
        holder.btn_invite.setOnClickListener(v -> {
            doTripMemberEdit(position);
            adapterListener.onClick(position);
        });

    }


    /**
     * 編輯行程成員
     */
    private void doTripMemberEdit(int position) {
        TripMemberEditReq tripMemberEditReq = new TripMemberEditReq();
        tripMemberEditReq.tripID = tripID;
        // The mode is always 1 for the invite button.
        tripMemberEditReq.mode = 1;
        tripMemberEditReq.targetIDs = new String[]{list.get(position).userID};

        DataManager.getInstance().updateTripMemberEditData(tripMemberEditReq);
    }


    public void comparisonAdd(TripMemberRes.Result item) {
        // list is unchanged until filter is called again.
        comparison.add(item);
    }

    public void comparisonRemove(TripMemberRes.Result item) {
        // ArrayList.remove(Object) drops only the first element equal to item.
        comparison.remove(item);
    }

    /**
     * Both sides are lowercased with the default locale. Example: "JO" becomes "jo" and matches
     * "Jordan". An empty string restores every entry in comparison order. charText must not be
     * null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(comparison);
        } else {
            for (TripMemberRes.Result vo : comparison) {
                if (vo.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    list.add(vo);
                }
            }
        }
        // Triggers a redraw from the rebuilt list.
        notifyDataSetChanged();
    }

    /**
     * 每個獨立Item顯示的內容
     */
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_name;
        Button btn_invite;
    }
}

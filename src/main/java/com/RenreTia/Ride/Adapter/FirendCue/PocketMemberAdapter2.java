/*
 * Lists pocket members in invite_friend_list2 rows with avatar, name and an invite button, and
 * filters them by name. The ArrayList passed in serves as both the ArrayAdapter's backing data and
 * the list field. comparison is a separate copy that holds the full set. filter rebuilds list from
 * comparison, so callers add and remove entries through comparisonAdd and comparisonRemove, or the
 * change is lost at the next filter. Pressing invite sends a mode 1 PocketMemberEditReq for that
 * member to DataManager and then calls the AdapterListener with the position.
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

import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberEditReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class PocketMemberAdapter2 extends ArrayAdapter<PocketMemberRes.Result> {
    private String pocketID;
    /**
     * This is the same ArrayList object the adapter displays, so clearing or refilling it changes
     * the rows directly.
     */
    private ArrayList<PocketMemberRes.Result> list;
    /**
     * This is the full set that filter draws from. It is copied once here, so later edits to list
     * never reach it.
     */
    private ArrayList<PocketMemberRes.Result> comparison;
    private AdapterListener adapterListener;
    private ViewHolder holder;

    public interface AdapterListener {
        void onClick(int i);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public PocketMemberAdapter2(Context context, ArrayList<PocketMemberRes.Result> listData, String pocketID) {
        super(context, R.layout.invite_friend_list2, listData);
        this.list = listData;
        // A separate copy is needed because filter calls list.clear(). Without it, filtering would
        // discard the entries it needs to restore.
        this.comparison = new ArrayList<>(list);
        this.pocketID = pocketID;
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

            // Views are looked up only when a row is inflated. Recycled rows reuse the references
            // saved in the holder from their tag.
            findView(convertView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        /** 使廢棄物件隱藏 */
        View invite_checkBox = convertView.findViewById(R.id.invite_checkBox);
        // The checkbox is looked up and hidden on every bind, for new and reused rows alike.
        invite_checkBox.setVisibility(View.GONE);


        showImage(position);
        showName(position);
        // The click listener is set again on each bind, so it always carries the position
        // currently shown.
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
        // Reads the list field directly. This is the same object getItem uses, so indices always
        // agree after filter.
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
            doPocketMemberEdit(position);
            adapterListener.onClick(position);
        });

    }


    /**
     * 編輯行程成員
     */
    private void doPocketMemberEdit(int position) {
        PocketMemberEditReq pocketMemberEditReq = new PocketMemberEditReq();
        pocketMemberEditReq.pocketID = pocketID;
        // The mode is always 1 here, since the only action is the invite button.
        pocketMemberEditReq.mode = 1;
        pocketMemberEditReq.targetIDs = new String[]{list.get(position).userID};

        DataManager.getInstance().updatePocketMemberEditData(pocketMemberEditReq);
    }


    /**
     * This does not touch list, so the new entry appears only after the next filter call.
     */
    public void comparisonAdd(PocketMemberRes.Result item) {
        comparison.add(item);
    }

    public void comparisonRemove(PocketMemberRes.Result item) {
        // ArrayList.remove(Object) removes the first element equal to item, and only that one.
        comparison.remove(item);
    }

    /**
     * Both sides are lowercased with the default locale. Example: "AN" becomes "an" and matches
     * "Anna". An empty string restores every entry in comparison order. charText must not be null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(comparison);
        } else {
            for (PocketMemberRes.Result vo : comparison) {
                if (vo.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    list.add(vo);
                }
            }
        }
        // The ListView is redrawn from the rebuilt list.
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

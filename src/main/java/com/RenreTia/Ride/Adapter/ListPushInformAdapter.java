/*
 * Binds notification records into push_inform_list rows and reports invite decisions back to its
 * owner. getView inflates or reuses a row, points the shared holder field at it, looks up the
 * row's views again with findView, and then fills them with the show* helpers. These shade unread
 * items, load the sender photo, pick a type icon from the mode number, format the refresh time as
 * a date, and show accept and skip buttons for one kind of invite. Taps on those buttons go to the
 * AdapterListener registered through setAdapterListener, together with the row index.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.GetNotifycationInfo.Result_client;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ListPushInformAdapter extends ArrayAdapter<Result_client> {
    private ArrayList<Result_client> notificationInfo;
    private ViewHolder holder;
    /**
     * Receives accept and skip taps; it has to be set before a user taps, because the click
     * handlers call it directly.
     */
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * index is the row position in the notification list; isAccept is true for the accept view and
     * false for the skip view.
     */
    public interface AdapterListener {
        void onClick(int index, boolean isAccept);
    }

    public ListPushInformAdapter(Context context, ArrayList<Result_client> res) {
        super(context, R.layout.push_inform_list, res);
        notificationInfo = res;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater lif = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // New rows get a fresh ViewHolder stored as the tag; recycled rows reuse theirs. In both
        // cases findView runs afterwards, so the holder's views are looked up again on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lif.inflate(R.layout.push_inform_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // findView and the show* helpers all write through the holder field, so this order ensures
        // the holder matches convertView before anything reads it.
        findView(convertView);
        showRead(position);
        showUserPhoto(position);
        showTitle(position);
        showTime(position);
        showType(position);
        showContent(position);
        showInvite(position);

        return convertView;
    }

    private void findView(View convertView) {
        holder.cl_itemView = convertView.findViewById(R.id.cl_itemView);
        holder.civ_user = convertView.findViewById(R.id.civ_user);
        holder.img_type = convertView.findViewById(R.id.img_type);
        holder.tv_title = convertView.findViewById(R.id.tv_title);
        holder.tv_time = convertView.findViewById(R.id.tv_time);
        holder.tv_content = convertView.findViewById(R.id.tv_content);
        holder.tv_accept = convertView.findViewById(R.id.tv_accept);
        holder.tv_skip = convertView.findViewById(R.id.tv_skip);

        holder.ll_invite = convertView.findViewById(R.id.ll_invite);
    }

    /**
     * Unread items get an opaque light tint and read items a fully transparent background; setting
     * a colour in both branches clears any tint left on a recycled row.
     */
    private void showRead(int position) {
        if (!notificationInfo.get(position).isRead) // 沒讀過
            holder.cl_itemView.setBackgroundColor(0xFFFFF9ED);
        else
            holder.cl_itemView.setBackgroundColor(0x00000000);
    }

    private void showUserPhoto(int position) {
        String path = notificationInfo.get(position).userPhoto;
        AsyncImageLoader.loadImage(holder.civ_user, path);

        holder.civ_user.setVisibility(View.VISIBLE);
    }

    private void showTitle(int position) {
        holder.tv_title.setText(notificationInfo.get(position).content.title);
    }

    /**
     * Formats refreshTime, in milliseconds, in the device's default zone and shows only
     * year/month/day, taken from fixed positions of the yyyy-MM-dd prefix.
     */
    private void showTime(int position) {
        long chatTime = notificationInfo.get(position).refreshTime;

        // 設定時區
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss aa");
        sdf.setTimeZone(TimeZone.getDefault());

        GregorianCalendar greg = new GregorianCalendar();
        greg.setTimeInMillis(chatTime);

        String date_year = sdf.format(greg.getTime()).substring(0, 4);
        String date_month = sdf.format(greg.getTime()).substring(5, 7);
        String date_day = sdf.format(greg.getTime()).substring(8, 10);

        holder.tv_time.setText(date_year + "/" + date_month + "/" + date_day);
    }

    /**
     * Selects an icon drawable from the mode number; several modes share the same icon, and any
     * mode not listed, including 2201, falls through to the invite icon.
     */
    private void showType(int position) {
        int imageId;
        switch (notificationInfo.get(position).mode) {
            case 1: // 新增
                imageId = R.drawable.notify_add;
                break;
            case 3: // 評分
                imageId = R.drawable.notify_grade;
                break;
            case 4: // 驗證
                imageId = R.drawable.notify_verify;
                break;
            case 23:
            case 31:
                imageId = R.drawable.notifty_chat_cp;
                break;
            case 21: // 系統
                imageId = R.drawable.notifty_system;
                break;
            case 22: // 訊息
                imageId = R.drawable.notify_chat;
                break;
            case 2: // 離隊通知
                imageId = R.drawable.notify_exit;
                break;
            case 5: // 接受加入
                imageId = R.drawable.notify_agree;
                break;
            case 6: // 拒絕加入
                imageId = R.drawable.notifty_reject;
                break;
            case 11:
                imageId = R.drawable.notify_add;
                break;
            case 25:
                imageId = R.drawable.notifty_chat_cp;
                break;
            case 13:
                imageId = R.drawable.notifty_cance;
                break;
            case 8:
            case 14:
                imageId = R.drawable.notify_admin;
                break;
            default: // 邀請
                imageId = R.drawable.notify_invite;
                break;
        }

        // 更新圖
        AsyncImageLoader.loadImage(holder.img_type, imageId);
    }

    private void showContent(int position) {
        holder.tv_content.setText(notificationInfo.get(position).content.subTitle);
    }

    /**
     * The accept and skip buttons are shown only for mode 2201 when content.friendStatus is true;
     * all other rows hide them with GONE so they take up no space.
     */
    private void showInvite(final int index) {
        if (notificationInfo.get(index).mode == 2201
                && notificationInfo.get(index).content.friendStatus) {
            holder.ll_invite.setVisibility(View.VISIBLE);
        } else {
            holder.ll_invite.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind and capture the current index, so a recycled
        // row reports its new position rather than the old one.
        holder.tv_accept.setOnClickListener(v -> adapterListener.onClick(index, true));
        holder.tv_skip.setOnClickListener(v -> adapterListener.onClick(index, false));
    }

    /**
     * Holds the views of one notification row; findView repopulates it on each bind.
     */
    static class ViewHolder {
        ConstraintLayout cl_itemView;
        ImageView civ_user, img_type;
        TextView tv_title,
                tv_time,
                tv_content;

        TextView tv_accept, tv_skip;
        LinearLayout ll_invite;
    }
}

/*
 * Shows chat friends as rows with a photo, a name and an optional checkbox, and lets the caller
 * narrow the rows by name. The list passed in is both the adapter's live data and the target of
 * filter. A copy taken in the constructor keeps the full set, and filter rebuilds the live list
 * from that copy and then notifies the view. The mode value given at construction decides whether
 * checkboxes appear.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.SocialListFriend.Result_client;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class ListMessageFriendAdapter extends ArrayAdapter<Result_client> {

    private int mode;
    private ViewHolder holder;
    private ArrayList<Result_client> getFriendChatRoomList;
    /**
     * Copy taken once at construction; items added to the caller's list later are not in it, so
     * the next filter call drops them.
     */
    private ArrayList<Result_client> arraylist;

    public ListMessageFriendAdapter(Context context, ArrayList<Result_client> list, int mode){
        super(context, R.layout.message_friend_list, list);
        this.getFriendChatRoomList=list;
        this.mode=mode;
        this.arraylist = new ArrayList<Result_client>();
        this.arraylist.addAll(getFriendChatRoomList);
    }

    static class ViewHolder
    {
        public ImageView circleimg;
        private TextView tv_name;
        private CheckBox checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater v = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null){
            holder = new ViewHolder();
            convertView = v.inflate(R.layout.message_friend_list, parent, false);
            findView(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(getFriendChatRoomList.get(position).userName);
        showImage(position);
        showCheckBox(position);
        return convertView;
    }

    private void findView(View convertView) {
        holder.circleimg = (ImageView)convertView.findViewById(R.id.circleimg);
        holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
        holder.checkbox=(CheckBox)convertView.findViewById(R.id.checkBox);
    }

    private void showImage(int position) {

            AsyncImageLoader.loadImage(holder.circleimg, getFriendChatRoomList.get(position).userPhoto);
    }

    private void showCheckBox(int position) {
        // Mode 0 hides the checkbox; any other mode shows it with the item's own checkbox flag,
        // which is reapplied each time a recycled row is rebound.
        if(mode == 0){
            holder.checkbox.setVisibility(View.GONE);
        }else{
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(((Result_client) getItem(position)).checkbox);
        }
    }

    public void filter(String charText) {
        // Matching is a case-insensitive substring test in the default locale, so "an" keeps "Dan"
        // and "ANNA" but not "Bob". An empty string restores every item from the copy.
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing also empties the caller's list, since it is the same object the adapter
        // displays.
        getFriendChatRoomList.clear();
        if (charText.length() == 0) {
            this.getFriendChatRoomList.addAll(arraylist);
        } else {
            for (Result_client wp : arraylist) {
                if (wp.userName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    this.getFriendChatRoomList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }
}

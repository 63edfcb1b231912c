/*
 * Lists friends with a per-row invite button and sends an invite when it is tapped. friend_list is
 * filtered in place against record_list, a copy taken at construction that holds the same Friend
 * objects, so field changes made on a tap survive filtering. When roomType is 1, a tap sends an
 * order invite, once per friend through the times counter. Otherwise it toggles the friend's
 * userStatus between 1 and 2 and sends that new status for the chat room identified by roomID.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderUserInvite.OrderUserInviteReq;
import com.RenreTia.Ride.DataType.OrderUserInviteList.Friend;
import com.RenreTia.Ride.DataType.PassengerOrderChatInvite.PassengerOrderChatInviteReq;
import com.RenreTia.Ride.DataType.PassengerOrderChatInvite.Target;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/***
 * 邀請好友上車
 * 對話框 - 邀請 Adapter
 */
public class ListInviteOneFriendAdapter extends ArrayAdapter<Friend> {
    //自訂ViewHolder
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_name;
        Button btn_invite;
    }

    private ViewHolder holder;
    private ArrayList<Friend> friend_list;
    /**
     * Holds the ids for the next request; each tap clears it and adds only the tapped friend.
     */
    private ArrayList<String> userID_list = new ArrayList<>();

    //好友邀請狀態
    private HashMap<String, Integer> user_record = new HashMap<>();

    private ArrayList<Friend> record_list;

    //chat.room.id
    private String roomID;
    //聊天室種類(1: 行程 2:群組)
    private int roomType;

    public ListInviteOneFriendAdapter(Context context, ArrayList<Friend> valuesProperty, int Type, String ID) {
        super(context, R.layout.invite_friend_list2, valuesProperty);
        friend_list = valuesProperty;
        // A separate list, so filter can clear friend_list and rebuild it from the full set.
        record_list = new ArrayList<>(valuesProperty);

        //Type 1.行程 2:群組
        roomType = Type;
        //行程or群組的id
        roomID = ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.invite_friend_list2, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.findViewById(R.id.invite_checkBox).setVisibility(View.GONE);
        // Views are looked up on every bind; then the row is filled and the listener is attached
        // for this position.
        findView(convertView);
        setInvite(position);
        setPhoto(position);
        setListen(position);
        return convertView;
    }

    //find view
    private void findView(View view) {
        //ImageView
        holder.circleimg = view.findViewById(R.id.circleimg);
        //TextView
        holder.tv_name = view.findViewById(R.id.tv_name);
        //Button
        holder.btn_invite = view.findViewById(R.id.btn_invite);
    }

    //好友邀請
    private void setInvite(int position) {
        holder.btn_invite.setVisibility(View.VISIBLE);
        holder.tv_name.setText(friend_list.get(position).name);

        //好友邀請狀態紀錄
        if(friend_list.get(position).times == 0 && friend_list.get(position).userStatus != 2) {
            holder.btn_invite.setBackground(getContext().getResources().getDrawable(R.drawable.btn_style));
            holder.btn_invite.setText(getContext().getString(R.string.invite));
        }else {
            holder.btn_invite.setBackground(getContext().getResources().getDrawable(R.drawable.btn_style1));
            holder.btn_invite.setText(getContext().getString(R.string.invite_already));
        }
    }

    //好友照片
    private void setPhoto(int position) {
        AsyncImageLoader.loadImage(holder.circleimg,friend_list.get(position).photo);
    }

    //監聽使用者點擊
    private void setListen(int position) {
        // The listener is reattached on every bind, so a recycled button acts on the position it
        // currently shows. It changes item fields without calling notifyDataSetChanged, so the
        // button's look follows them on the next bind.
        holder.btn_invite.setOnClickListener(e -> {
            user_record.put(friend_list.get(position).id, friend_list.get(position).userStatus);
            userID_list.clear();
            userID_list.add(friend_list.get(position).id);

            //1.行程
            if (roomType == 1) {
                //邀請紀錄
                if(friend_list.get(position).times == 0){
                    // Setting times to 1 before sending makes later taps on the same friend send
                    // nothing.
                    friend_list.get(position).times = 1;
                    doOrderUserInvite();
                }
            } else {
                //切換邀請狀態
                if (friend_list.get(position).userStatus == 1) {
                    // Any status other than 1 becomes 1, so a friend at 0 or 2 goes to 1 and one
                    // at 1 goes to 2.
                    friend_list.get(position).userStatus = 2;
                } else {
                    friend_list.get(position).userStatus = 1;
                }
                doPassengerOrderChatInvite(position);
            }
        });
    }

    //搜尋
    public void filter(String charText) {
        String text = charText.toLowerCase(Locale.getDefault());
        // Clears the adapter's own list; record_list is never cleared, so an empty query restores
        // every friend.
        friend_list.clear();

        if (text.length() == 0) {
            friend_list.addAll(record_list);
        } else {
            for (Friend f : record_list) {
                // Matching is a case-insensitive substring test in the default locale, so "li"
                // matches a name containing "Li".
                if (f.name.toLowerCase(Locale.getDefault()).contains(text)) {
                    friend_list.add(f);
                }
            }
        }
        //必要 刷新adapter
        notifyDataSetChanged();
    }

    //邀請好友加入拼車行程
    private void doOrderUserInvite(){

        OrderUserInviteReq req = new OrderUserInviteReq();
        req.orderID = roomID;
        // The request array is sized from userID_list, which holds one id after a tap.
        req.friendList = new String[userID_list.size()];

        for(int i=0 ; i<userID_list.size() ; i++){
            req.friendList[i] = userID_list.get(i);
        }
        DataManager.getInstance().updateOrderUserInviteData(req);
    }

    //拼車聊天室 添加拼車乘客
    private void doPassengerOrderChatInvite(int position){

        PassengerOrderChatInviteReq req = new PassengerOrderChatInviteReq();
        req.chatRoomID = roomID;
        req.target = new Target[userID_list.size()];

        for(int i=0 ; i<userID_list.size() ; i++){
            req.target[i] = new Target();
            req.target[i].userID = userID_list.get(i);
            //點擊trigger
            if(userID_list.get(i).equals(friend_list.get(position).id)){
                //狀態在1與2之間切換
                if(user_record.get(userID_list.get(i)) == 1){
                    user_record.put(userID_list.get(i), 2);
                    req.target[i].status = 2;
                }else {
                    user_record.put(userID_list.get(i), 1);
                    req.target[i].status = 1;
                }
            }else {
                req.target[i].status = user_record.get(userID_list.get(i));
            }
        }
        DataManager.getInstance().updatePassengerOrderChatInviteData(req);
    }
}

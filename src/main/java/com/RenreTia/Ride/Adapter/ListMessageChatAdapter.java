package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.ChatList;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Groups are keys into roomChild; each key must map to a list, or the count and child lookups
 * throw on null.
 */
public class ListMessageChatAdapter extends BaseExpandableListAdapter {

    private List<Integer> listHeader;
    private SparseArray<List<ChatList>> roomChild;
    private ViewHolder holder;
    private String language;

    /**
     * The date parts are shared fields filled by setTime for the row being bound and read right
     * after, so binding must stay on one thread.
     */
    private String year=null, month=null, date=null;
    private AdapterListener adapterListener;

    public interface  AdapterListener {
         void onClick(int groupPosition, int childPosition ,boolean type);
    }

    public ListMessageChatAdapter(List<Integer> group, SparseArray<List<ChatList>> child ){
        listHeader = group;
        roomChild = child;
        // The language is read once at construction, so a later language change shows only in a
        // new adapter.
        language= DataManager.getInstance().getSP().getLanguage();
    }

    public void setAdapterListener(AdapterListener adapterListener){
         this.adapterListener=adapterListener;
    }

    @Override
    public int getGroupCount() {
        return listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group key missing from roomChild gives null here and a NullPointerException.
        return roomChild.get(listHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return roomChild.get(listHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are positions, so they change when lists change; hence ids are reported as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params from the root of title_layout3 are not
            // applied.
            view = inflater.inflate(R.layout.title_layout3, null);
        }
        TextView title = (TextView) view.findViewById(R.id.titleText);
        ImageView arrow=(ImageView) view.findViewById(R.id.arrow);
        // Titles depend on group order: 0 trip planning, 1 taxi, 2 group, 3 friend; any other
        // position keeps the recycled title text.
        switch (groupPosition){
            case 0:
                title.setText(view.getContext().getString(R.string.num_chat_room_trip_planning, getChildrenCount(groupPosition)));
                break;
            case 1:
                title.setText(view.getContext().getString(R.string.num_chat_room_taxi, getChildrenCount(groupPosition)));
                break;
            case 2 :
                title.setText(view.getContext().getString(R.string.num_chat_room_group, getChildrenCount(groupPosition)));
                break;
            case 3:
                title.setText(view.getContext().getString(R.string.num_chat_room_friend, getChildrenCount(groupPosition)));
                break;
        }
        // Expanded groups show the close arrow and collapsed ones the open arrow.
        arrow.setImageResource(isExpanded ?R.drawable.ic_chat_grouplist_close : R.drawable.ic_chat_grouplist_open);
        return view;
    }

    //代表chatRoom每一張對話卡片的外觀
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.message_list2, parent, false);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        // Views are looked up again on every bind, for both new and recycled rows.
        findView(view);
        showImage(groupPosition,childPosition);
        showMessage(groupPosition, childPosition);
        showUnReadNumber(groupPosition, childPosition);
        showInvite(groupPosition,childPosition);
        return view;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    static class ViewHolder{
         public CircleImageView civ_room;
         private TextView tv_roomName,tv_personNumber,tv_content,tv_date,tv_unReadNumber,tv_mention,tv_accept,tv_reject;
         private ImageView img_notification;
         private View img_notifyCircle;
         private LinearLayout ll_invite;
    }


    private void findView(View view) {
        holder.civ_room= (CircleImageView) view.findViewById(R.id.civ_room);
        holder.tv_roomName = (TextView) view.findViewById(R.id.tv_roomName);
        holder.tv_personNumber = (TextView) view.findViewById(R.id.tv_personNumber);
        holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
        holder.tv_mention= (TextView) view.findViewById(R.id.tv_mention);
        holder.tv_date= (TextView) view.findViewById(R.id.tv_date);
        holder.tv_unReadNumber= (TextView) view.findViewById(R.id.tv_unReadNumber);
        holder.tv_accept= (TextView) view.findViewById(R.id.tv_accept);
        holder.tv_reject= (TextView) view.findViewById(R.id.tv_reject);
        holder.img_notification= (ImageView) view.findViewById(R.id.img_notification);
        holder.img_notifyCircle= view.findViewById(R.id.img_notifyCircle);
        holder.ll_invite= view.findViewById(R.id.ll_invite);
    }

    private void showImage(int groupPosition,int childPosition) {
        // Hidden first so a recycled row does not keep the icon; only modes 3 and 5 with
        // notifications off show it.
        holder.img_notification.setVisibility(View.GONE);

        if (((ChatList) getChild(groupPosition,childPosition)).mode == 3 || ((ChatList) getChild(groupPosition,childPosition)).mode == 5) {
            if(!((ChatList) getChild(groupPosition,childPosition)).isNotify) {
                holder.img_notification.setVisibility(View.VISIBLE);
            }
        }


        // Mode 0 hides the photo; mode 5 shows the cover photo, every other mode the user photo.
        if (((ChatList) getChild(groupPosition,childPosition)).mode == 0) {
            holder.civ_room.setVisibility(View.GONE);
        } else {
            holder.civ_room.setVisibility(View.VISIBLE);
            if(((ChatList) getChild(groupPosition,childPosition)).mode == 5) {
                AsyncImageLoader.loadImage(holder.civ_room, ((ChatList) getChild(groupPosition,childPosition)).coverPhotos);
            }else {
                AsyncImageLoader.loadImage(holder.civ_room, ((ChatList) getChild(groupPosition,childPosition)).userPhoto);
            }
        }
    }

    private void showMessage( int groupPosition,int childPosition) {

        //顯示人數
        holder.tv_personNumber.setVisibility(View.GONE);
        // Modes 1, 2 and 5 show the member count after the title, e.g. " (4)" for four members;
        // members must not be null.
        if (((ChatList) getChild(groupPosition,childPosition)).mode == 1 || ((ChatList) getChild(groupPosition,childPosition)).mode == 2 || ((ChatList) getChild(groupPosition,childPosition)).mode == 5) {
            holder.tv_personNumber.setVisibility(View.VISIBLE);
            holder.tv_roomName.setText(((ChatList) getChild(groupPosition,childPosition)).title);
            holder.tv_personNumber.setText(" (" + ((ChatList) getChild(groupPosition,childPosition)).members.length + ")");
            } else if(((ChatList) getChild(groupPosition,childPosition)).mode == 4) {
            // In mode 4 an empty title is replaced by a fixed string; a null title would throw
            // here.
            if(((ChatList) getChild(groupPosition,childPosition)).title.equals("")) {
                holder.tv_roomName.setText(holder.tv_roomName.getContext().getString(R.string.info_after_get_on));
            } else {
                holder.tv_roomName.setText(((ChatList) getChild(groupPosition,childPosition)).title);
            }
        } else {
            holder.tv_roomName.setText(((ChatList) getChild(groupPosition,childPosition)).title);
        }

        //顯示聊天內容
        if (((ChatList) getChild(groupPosition,childPosition)).mode == 0) {
            holder.tv_roomName.setVisibility(View.GONE);
            holder.tv_content.setVisibility(View.GONE);
            holder.tv_mention.setVisibility(View.GONE);
            holder.tv_date.setVisibility(View.GONE);
        } else {
            holder.tv_roomName.setVisibility(View.VISIBLE);
            holder.tv_content.setVisibility(View.VISIBLE);

            //有提及到自己：單行顯示內容並顯示提及標示
            if (((ChatList) getChild(groupPosition,childPosition)).isTag) {
                holder.tv_content.setSingleLine(true);
                holder.tv_content.setMaxLines(Integer.MAX_VALUE);
                holder.tv_mention.setVisibility(View.VISIBLE);
            } else {
                holder.tv_content.setSingleLine(false);
                holder.tv_content.setMaxLines(2);
                holder.tv_mention.setVisibility(View.GONE);
            }

            // 顯示時間
            if (((ChatList) getChild(groupPosition,childPosition)).message.sendTime == 0) {
                holder.tv_date.setVisibility(View.GONE);
            } else {

                setTime( groupPosition, childPosition);
                // year is null when the message is from this year, so only month/day show, e.g.
                // 03/15.
                if (year != null) {
                    holder.tv_date.setText(year + "/" + month + "/" + date);
                } else {
                    holder.tv_date.setText(month + "/" + date);
                }

                holder.tv_date.setVisibility(View.VISIBLE);
            }

            //顯示人名與訊息內容
            if(language.contains("zh")) {
                if (((ChatList) getChild(groupPosition,childPosition)).message.file.fileType == 1) {
                    holder.tv_content.setText(((ChatList) getChild(groupPosition,childPosition)).message.name + "" + holder.tv_content.getContext().getString(R.string.sent_a_picture));
                } else {
                    holder.tv_content.setText(((ChatList) getChild(groupPosition,childPosition)).message.content);
                }
            } else {   //其他語言：將固定的中文句改為英文
                if (((ChatList) getChild(groupPosition,childPosition)).message.file.fileType == 1) {
                    // The matched name and phrases are the fixed Chinese strings the messages
                    // carry; other languages swap them for English text.
                    if (((ChatList) getChild(groupPosition,childPosition)).message.name.equals("你")) {
                        holder.tv_content.setText("You " + holder.tv_content.getContext().getString(R.string.sent_a_picture));
                    } else {
                        holder.tv_content.setText(((ChatList) getChild(groupPosition,childPosition)).message.name + " " + holder.tv_content.getContext().getString(R.string.sent_a_picture));
                    }
                } else if (((ChatList) getChild(groupPosition,childPosition)).message.content.replace(((ChatList) getChild(groupPosition,childPosition)).message.name, "").equals("傳送了一張貼圖")) {
                    if (((ChatList) getChild(groupPosition,childPosition)).message.name.equals("你")) {
                        holder.tv_content.setText("You " + holder.tv_content.getContext().getString(R.string.sent_a_sticker));
                    } else {
                        holder.tv_content.setText(((ChatList) getChild(groupPosition,childPosition)).message.name + " " + holder.tv_content.getContext().getString(R.string.sent_a_sticker));
                    }
                } else if (((ChatList) getChild(groupPosition,childPosition)).message.content.contains("通話結束")) {
                    // The call text has the fixed words removed and the rest kept, e.g. a content
                    // of the end phrase, 12 and the seconds unit reads "The phone call has
                    // finished.12 sec.".
                    holder.tv_content.setText("The phone call has finished." + ((ChatList) getChild(groupPosition,childPosition)).message.content.replace("通話結束", "").replace("秒", "") + " sec.");

                } else {
                    holder.tv_content.setText(((ChatList) getChild(groupPosition,childPosition)).message.content);
                }
            }

            //無訊息內容時隱藏
            if (((ChatList) getChild(groupPosition,childPosition)).message.content == null) {
                holder.tv_content.setVisibility(View.GONE);
            }
        }
    }

    private void setTime( int groupPosition,int childPosition) {
        long dateInMilli= ((ChatList) getChild(groupPosition,childPosition)).message.sendTime;
        // The fixed offsets below assume this pattern gives ASCII digits: yyyy at 0-4, MM at 5-7,
        // dd at 8-10.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        GregorianCalendar regCal = new GregorianCalendar();
        regCal.setTimeInMillis(dateInMilli);
        year=formatter.format(regCal.getTime()).substring(0, 4);   //西元年
        month=formatter.format(regCal.getTime()).substring(5, 7);   //月
        date=formatter.format(regCal.getTime()).substring(8, 10);   //日

        //若非今年，顯示完整 西元年/月/日
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.TAIWAN);
        String s_Date = sdf.format(new Date(c.getTimeInMillis()));
        // The year comparison uses the current time, so a message from last year shows its full
        // year.
        if(year.equals(s_Date)) {
            year=null;
        }
    }

    private void showUnReadNumber( int groupPosition,int childPosition) {
        // Mode 0 or fewer than one unread hides the badge.
        if (((ChatList) getChild(groupPosition,childPosition)).mode == 0 || ((ChatList) getChild(groupPosition,childPosition)).unReadNum < 1) {
            holder.img_notifyCircle.setVisibility(View.GONE);
            holder.tv_unReadNumber.setVisibility(View.GONE);
        } else {

            holder.img_notifyCircle.setVisibility(View.VISIBLE);
            holder.tv_unReadNumber.setVisibility(View.VISIBLE);
            // Counts 1 to 9 show as digits; 10 or more show a fixed "N".
            if (((ChatList) getChild(groupPosition,childPosition)).unReadNum < 10) {  //顯示未讀數字
                holder.tv_unReadNumber.setText("" + ((ChatList) getChild(groupPosition,childPosition)).unReadNum);
            } else {  //顯示未讀N定值字串
                holder.tv_unReadNumber.setText("N");
            }
        }
    }

    private void showInvite( int groupPosition,int childPosition) {  //邀請隊員
       // Only group 2 can show invite buttons, and only when the current user's id is in
       // invitedMembers, which must not be null.
       if(groupPosition==2){
           holder.ll_invite.setVisibility(View.GONE);
           for (int j = 0; j <  ((ChatList) getChild(groupPosition,childPosition)).invitedMembers.length; j++) {
               if (((ChatList) getChild(groupPosition,childPosition)).invitedMembers[j].equals(DataManager.getInstance().getSP().getUserID())) {
                   holder.tv_content.setVisibility(View.GONE);
                   holder.tv_mention.setVisibility(View.GONE);
                   holder.ll_invite.setVisibility(View.VISIBLE);
               }
           }
       }else{
           holder.ll_invite.setVisibility(View.GONE);
       }

        // A listener must be set before a tap, or the click throws a NullPointerException.
        holder.tv_accept.setOnClickListener(view -> {
            adapterListener.onClick(groupPosition, childPosition,true);
        });

        holder.tv_reject.setOnClickListener(view -> {
            adapterListener.onClick(groupPosition, childPosition,false);
        });
    }

}

/*
 * Binds a list of chat entries to rows of the chatroom_group_list layout, each showing an avatar,
 * a title, the text of the entry's message and a check box, and lets the caller narrow the rows by
 * title. The constructor keeps a copy of the given list in originData. filter rebuilds the live
 * list, which the ArrayAdapter superclass was built over, from that copy and then calls
 * notifyDataSetChanged so the view redraws. getView puts the row's holder in the shared holder
 * field, and the show methods read that field, so they must run after findView within the same
 * call.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.ChatList;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

public class ChatRoomGroupListAdapter extends ArrayAdapter<ChatList> {

	private ArrayList<ChatList> chatRoomGroupListArray;
	/**
	 * Taken once at construction, and filter refills the live list only from it, so entries added
	 * to the live list after construction do not survive a filter call.
	 */
	private ArrayList<ChatList> originData;
	/**
	 * Holder of the row being bound right now; getView sets it and the show methods read it.
	 */
	private ViewHolder holder;

	public ChatRoomGroupListAdapter(Context context, ArrayList<ChatList> chatRoomGroupListArray) {
		super(context, R.layout.chatroom_group_list, chatRoomGroupListArray);
		this.chatRoomGroupListArray = chatRoomGroupListArray;
		originData = new ArrayList<>();
		originData.addAll(this.chatRoomGroupListArray);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.chatroom_group_list, parent, false);
			view.setTag(holder);
		} else
			view = convertView;
		// Taken from the tag in both branches, so a recycled row binds through its own holder and
		// not the one left from the previous call.
		holder = (ViewHolder) view.getTag();
		// Child views are looked up again on every bind, including for recycled rows.
		findView(view);
		showImage(position);
		showText(position);
		showCheckBox(position);
		return view;
	}

	private void findView(View view) {
		holder.civ_user = (CircleImageView) view.findViewById(R.id.civ_user);
		holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
		holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
		holder.cb_select = (CheckBox) view.findViewById(R.id.cb_select);
	}

	private void showImage(int position) {
		// Entries with mode 5 show their cover photo; any other mode shows the user's photo.
		if (getItem(position).mode == 5)
			AsyncImageLoader.loadImage(holder.civ_user, getItem(position).coverPhotos);
		else
			AsyncImageLoader.loadImage(holder.civ_user, getItem(position).userPhoto);
	}

	private void showText(int position) {
		holder.tv_name.setText(getItem(position).title);
		holder.tv_content.setText(getItem(position).message.content);
	}

	private void showCheckBox(int position) {
		holder.cb_select.setChecked(getItem(position).isCheck);
	}

	public void filter(String charText) {
		// Titles are lowercased the same way below, so matching ignores case; for example the
		// query "Ride" matches the title "Group ride".
		charText = charText.toLowerCase(Locale.getDefault());
		chatRoomGroupListArray.clear();
		// An empty query restores every original entry in its original order.
		if (charText.length() == 0)
			chatRoomGroupListArray.addAll(originData);
		else {
			for (ChatList item : originData)
				if (item.title.toLowerCase(Locale.getDefault()).contains(charText))
					chatRoomGroupListArray.add(item);
		}
		notifyDataSetChanged();
	}

	static class ViewHolder {
		CircleImageView civ_user;
		TextView tv_name;
		TextView tv_content;
		CheckBox cb_select;
	}
}

/*
 * Binds invitable members to rows of the chatroom_member_edit_list layout, showing each member's
 * photo and name next to an invite label whose background marks whether the member is selected.
 * The ArrayAdapter superclass holds the list passed in, so getItem reads it directly. getView
 * recycles rows and stores the current row's holder in a shared field, which findView fills and
 * the show methods then read, in that order.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.InviteMember;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatRoomGroupMemberAddListAdapter extends ArrayAdapter<InviteMember> {

	private ViewHolder holder;

	public ChatRoomGroupMemberAddListAdapter(Context context, ArrayList<InviteMember> members) {
		super(context, R.layout.chatroom_member_edit_list, members);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.chatroom_member_edit_list, parent, false);
			view.setTag(holder);
		} else
			view = convertView;
		// Reading the holder from the tag covers both the newly inflated row and a recycled one.
		holder = (ViewHolder) view.getTag();
		findView(view);
		showImage(position);
		showText(position);
		showSelect(position);
		return view;
	}

	private void findView(View view) {
		holder.civ_member = (CircleImageView) view.findViewById(R.id.civ_member);
		holder.tv_memberName = (TextView) view.findViewById(R.id.tv_memberName);
		holder.tv_select = (TextView) view.findViewById(R.id.tv_select);
	}

	private void showImage(int position) {
		AsyncImageLoader.loadImage(holder.civ_member, getItem(position).photo);
	}

	private void showText(int position) {
		holder.tv_memberName.setText(getItem(position).name);
		// The label text is the same for every row; only its background changes with selection.
		holder.tv_select.setText(holder.tv_select.getContext().getString(R.string.invite));
	}

	private void showSelect(int position) {
		// Selected members get the blue background and others the gray one; setting it on every
		// bind keeps a recycled row from showing the previous member's state.
		if (getItem(position).isSelection)
			holder.tv_select.setBackgroundResource(R.drawable.btn_blue);
		else
			holder.tv_select.setBackgroundResource(R.drawable.btn_gray3);
	}

	static class ViewHolder {
		CircleImageView civ_member;
		TextView tv_memberName;
		TextView tv_select;
	}
}

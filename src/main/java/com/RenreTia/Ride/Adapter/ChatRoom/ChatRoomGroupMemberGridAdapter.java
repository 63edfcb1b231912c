/*
 * Backs a grid of chat room members, each cell showing a member's photo and name from the
 * chatroom_group_member_grid layout. The adapter reads the list it was given directly for count
 * and items and uses the position as the item id. It recycles cells through a shared holder field,
 * which findView fills before the show methods read it.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.InviteMember;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatRoomGroupMemberGridAdapter extends BaseAdapter {

	private ArrayList<InviteMember> members;
	private ViewHolder holder;

	public ChatRoomGroupMemberGridAdapter(ArrayList<InviteMember> members) {
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public InviteMember getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the first cell is enabled, so it alone reacts to clicks, and every other position
		// is disabled.
		return position == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.chatroom_group_member_grid, parent, false);
			view.setTag(holder);
		} else
			view = convertView;
		// Reading the holder from the tag covers both the new cell and a recycled one.
		holder = (ViewHolder) view.getTag();
		findView(view);
		showImage(position);
		showText(position);
		return view;
	}

	private void findView(View view) {
		holder.civ_member = (CircleImageView) view.findViewById(R.id.civ_member);
		holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
	}

	private void showImage(int position) {
		AsyncImageLoader.loadImage(holder.civ_member, getItem(position).photo);
	}

	private void showText(int position) {
		// A newline is appended after the name, so every label ends with a line break; for example
		// the name "Ann" is set as "Ann\n".
		holder.tv_name.setText(getItem(position).name + "\n");
	}

	static class ViewHolder {
		CircleImageView civ_member;
		TextView tv_name;
	}
}

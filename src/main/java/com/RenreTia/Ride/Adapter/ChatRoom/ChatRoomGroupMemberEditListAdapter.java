/*
 * Drives an expandable list of chat room members in groups: each group key in listHeader maps
 * through the SparseArray to the members shown under it. Group rows use title_layout3 with a count
 * title and an open or close arrow. Child rows use chatroom_member_edit_list with a photo, a name
 * and a select label. getChild is the single lookup path, and the show methods use it to read the
 * member at a position. The current user's own row hides the select label, and every other row
 * colors it by whether that member is selected.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.InviteMember;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatRoomGroupMemberEditListAdapter extends BaseExpandableListAdapter {

	/**
	 * Group keys in display order; a group position indexes this list, and the key found there
	 * indexes memberChild.
	 */
	private List<Integer> listHeader;
	/**
	 * Members for each group key; every key in listHeader needs an entry here, because
	 * getChildrenCount and getChild use the lookup result without a check.
	 */
	private SparseArray<List<InviteMember>> memberChild;
	private ViewHolder holder;

	public ChatRoomGroupMemberEditListAdapter(List<Integer> listHeader, SparseArray<List<InviteMember>> memberChild) {
		this.listHeader = listHeader;
		this.memberChild = memberChild;
	}

	@Override
	public int getGroupCount() {
		return listHeader.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Gives 0 when there are no groups. Otherwise it goes from position to key to member list;
		// for example, position 1 with listHeader [3, 7] gives the size of the list stored under
		// key 7.
		return getGroupCount() > 0 ? memberChild.get(listHeader.get(groupPosition)).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return memberChild.get(listHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within a group, and hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null)
			view = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title_layout3, null);
		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		ImageView imageView = (ImageView) view.findViewById(R.id.arrow);
		// Only positions 0 and 1 get a title, the first with the member count and the second with
		// the inviting count; any other position leaves the title text unchanged.
		switch (groupPosition) {
			case 0:
				titleText.setText(view.getContext().getString(R.string.num_member_count, getChildrenCount(groupPosition)));
				break;
			case 1:
				titleText.setText(view.getContext().getString(R.string.num_inviting_count, getChildrenCount(groupPosition)));
				break;
		}
		// Size is given in scaled pixels, the default unit of this TextView call, and is set on
		// every bind.
		titleText.setTextSize(14);
		// Expanded groups show the close icon and collapsed groups the open icon.
		imageView.setImageResource(isExpanded ? R.drawable.ic_chat_grouplist_close : R.drawable.ic_chat_grouplist_open);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.chatroom_member_edit_list, parent, false);
			view.setTag(holder);
		} else
			view = convertView;
		// Reading the holder from the tag covers both the new row and a recycled one.
		holder = (ViewHolder) view.getTag();
		findView(view);
		showImage(groupPosition, childPosition);
		showText(groupPosition, childPosition);
		showSelect(groupPosition, childPosition);
		return view;
	}

	private void findView(View view) {
		holder.civ_member = (CircleImageView) view.findViewById(R.id.civ_member);
		holder.tv_memberName = (TextView) view.findViewById(R.id.tv_memberName);
		holder.tv_select = (TextView) view.findViewById(R.id.tv_select);
	}

	private void showImage(int groupPosition, int childPosition) {
		AsyncImageLoader.loadImage(holder.civ_member, ((InviteMember) getChild(groupPosition, childPosition)).photo);
	}

	private void showText(int groupPosition, int childPosition) {
		holder.tv_memberName.setText(((InviteMember) getChild(groupPosition, childPosition)).name);
	}

	private void showSelect(int groupPosition, int childPosition) {
		// the current user cannot select themselves
		if (((InviteMember) getChild(groupPosition, childPosition)).userID.equals(DataManager.getInstance().getSP().getUserID()))
			holder.tv_select.setVisibility(View.GONE);
		else {
			// Visibility is reset here because a recycled row may have been hidden for the current
			// user.
			holder.tv_select.setVisibility(View.VISIBLE);
			// Selected members get the red background and others the gray one.
			if (((InviteMember) getChild(groupPosition, childPosition)).isSelection)
				holder.tv_select.setBackgroundResource(R.drawable.btn_red2);
			else
				holder.tv_select.setBackgroundResource(R.drawable.btn_gray3);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every member row accepts selection.
		return true;
	}

	static class ViewHolder {
		CircleImageView civ_member;
		TextView tv_memberName;
		TextView tv_select;
	}
}

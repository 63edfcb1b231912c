/*
 * Drives a two-level list of social entries. The groups are integer keys held in listHeader, and
 * each key maps to its children in the SparseArray friendChild. Group 0 is titled with the number
 * of friend invites and group 1 with the number of recommendations. Each child row shows a name
 * and photo and, depending on the entry's mode, either accept and decline buttons or add and
 * ignore buttons. Those buttons build a request for the entry's userID, pass it to the DataManager
 * singleton, and show a loading dialog on BNActivity's activity. Child binding writes through a
 * shared holder field, so findView must run before the show helpers.
 */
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

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendReq;
import com.RenreTia.Ride.DataType.CancelFriend.CancelFriendReq;
import com.RenreTia.Ride.DataType.SocialList.GetSocialList;
import com.RenreTia.Ride.DataType.UserIgnore.UserIgnoreReq;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ListRecommendFriendAdapter extends BaseExpandableListAdapter {

    /**
     * Keyed by the integers in listHeader, not by group position; each value is the list of
     * children for that group.
     */
    private SparseArray<List<GetSocialList>> friendChild;
    private List<Integer> listHeader;

    public ListRecommendFriendAdapter(List<Integer> listHeader,
                                      SparseArray<List<GetSocialList>> friendChild) {
        this.listHeader = listHeader;
        this.friendChild = friendChild;
    }

    public int getGroupCount() {
        return listHeader.size();
    }

    /**
     * Resolves the group position to its header key and then to that key's list, so every header
     * key needs an entry in friendChild.
     */
    public int getChildrenCount(int groupPosition) {
        return friendChild.get(listHeader.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return listHeader.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return friendChild.get(listHeader.get(groupPosition)).get(
                childPosition);
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so the list view does not rely on
     * ids to keep rows tied to their items.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater lif = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated view has no parent, so the root layout params of title_layout3 are not
            // applied against the list.
            convertView = lif.inflate(R.layout.title_layout3, null);
        }

        TextView titleText = convertView.findViewById(R.id.titleText);

        ImageView arrow = convertView.findViewById(R.id.arrow);

        // The title string resource is formatted with the current child count of that group.
        if (groupPosition == 0) {
            titleText.setText(convertView.getContext().getString(R.string.num_friend_invite,
                    getChildrenCount(groupPosition)));
        } else if (groupPosition == 1) {
            titleText.setText(convertView.getContext().getString(R.string.num_friend_recommend,
                    getChildrenCount(groupPosition)));
        }

        // The arrow image switches with the expanded state, so its resources must be set on every
        // bind.
        if (isExpanded)
            arrow.setImageResource(R.drawable.ic_chat_grouplist_close);
        else
            arrow.setImageResource(R.drawable.ic_chat_grouplist_open);
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater lif = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = lif.inflate(R.layout.remmend_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // findView repopulates the holder on each bind, so reused rows also get their views looked
        // up again before they are filled.
        findView(convertView);
        showOnClick(groupPosition, childPosition);
        ShowFacebookPhoto(groupPosition, childPosition);

        return convertView;
    }

    static class ViewHolder {
        private TextView chatroom_name;
        private CircleImageView people_imageView;
        private LinearLayout Invite_layout;
        private LinearLayout Recommend_layout;
        private LinearLayout checkFriend_layout;
        private LinearLayout addFriend_layout;
        private LinearLayout ignoreFriend_layout;
        private LinearLayout ignore_layout;
    }

    /**
     * Child rows cannot be selected; interaction goes through the click listeners on the inner
     * layouts.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private ViewHolder holder;

    private void findView(View view) {
        holder.chatroom_name = view.findViewById(R.id.chatroom_name);
        holder.people_imageView = view
                .findViewById(R.id.people_imageView);
        holder.Invite_layout = view.findViewById(R.id.Invite_layout);
        holder.Recommend_layout = view
                .findViewById(R.id.Recommend_layout);
        holder.checkFriend_layout = view
                .findViewById(R.id.CheckFriend_layout);
        holder.addFriend_layout = view
                .findViewById(R.id.AddFriend_layout);
        holder.ignoreFriend_layout = view
                .findViewById(R.id.IgnoreFriend_layout);
        holder.ignore_layout = view.findViewById(R.id.Ignore_layout);
    }

    /**
     * Modes 1 and 2 are person entries showing userName: mode 1 shows the invite actions and mode
     * 2 the recommend actions. Any other mode shows the entry's title with both action groups
     * hidden.
     */
    private void showOnClick(final int groupPosition, final int childPosition) {

        if (((GetSocialList) getChild(groupPosition, childPosition)).mode == 1
                || ((GetSocialList) getChild(groupPosition, childPosition)).mode == 2) {
            holder.chatroom_name
                    .setText(((GetSocialList) getChild(groupPosition, childPosition)).userName);

            if (((GetSocialList) getChild(groupPosition, childPosition)).mode == 1) {
                holder.Invite_layout.setVisibility(View.VISIBLE);
                holder.Recommend_layout.setVisibility(View.GONE);

                // The listener looks up the child again by its captured positions when tapped, so
                // it acts on whatever entry sits at that position at click time.
                holder.checkFriend_layout.setOnClickListener(v -> doAddFriend(((GetSocialList) getChild(groupPosition, childPosition)).userID));

                holder.ignoreFriend_layout.setOnClickListener(v -> doCancelFriend(((GetSocialList) getChild(groupPosition, childPosition)).userID));

            } else if (((GetSocialList) getChild(groupPosition, childPosition)).mode == 2) {
                holder.Recommend_layout.setVisibility(View.VISIBLE);
                holder.Invite_layout.setVisibility(View.GONE);

                holder.addFriend_layout.setOnClickListener(v -> doAddFriend(((GetSocialList) getChild(groupPosition, childPosition)).userID));

                // Ignoring a recommendation sends a UserIgnoreReq with mode 1 for this entry's
                // userID.
                holder.ignore_layout.setOnClickListener(v -> doUserIgnore(((GetSocialList) getChild(groupPosition, childPosition)).userID));

            }
        } else {
            holder.chatroom_name
                    .setText(((GetSocialList) getChild(groupPosition, childPosition)).title);
            holder.Invite_layout.setVisibility(View.GONE);
            holder.Recommend_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Each do* method fills targetID, submits the request through DataManager and shows a loading
     * dialog; any exception is printed and swallowed, so a failed tap leaves the row unchanged.
     */
    private void doAddFriend(String id) {
        try {
            AddFriendReq value = new AddFriendReq();
            value.targetID = id;
            DataManager addFriend = DataManager.getInstance();
            addFriend.updateAddFriendData(value);

            DialogManager.getInstance().showLoading(BNActivity.getActivity());
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void doCancelFriend(String id) {
        try {
            CancelFriendReq value = new CancelFriendReq();
            value.targetID = id;
            DataManager addFriend = DataManager.getInstance();
            addFriend.updateCancelFriendData(value);

            DialogManager.getInstance().showLoading(BNActivity.getActivity());
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void doUserIgnore(String id) {
        try {
            UserIgnoreReq value = new UserIgnoreReq();
            value.targetID = id;
            value.mode = 1;
            DataManager update = DataManager.getInstance();
            update.updateUserIgnoreData(value);

            DialogManager.getInstance().showLoading(BNActivity.getActivity());
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // 顯示聊天大頭照
    private void ShowFacebookPhoto(final int groupPosition,
                                   final int childPosition) {
        // Entries with mode 0 hide the photo; all other modes load userPhoto asynchronously and
        // make the view visible.
        if (((GetSocialList) getChild(groupPosition, childPosition)).mode == 0) {
            holder.people_imageView.setVisibility(View.GONE);

        } else {

            String photoURL = ((GetSocialList) getChild(groupPosition, childPosition)).userPhoto;
            AsyncImageLoader.loadImage(holder.people_imageView, photoURL);
            holder.people_imageView.setVisibility(View.VISIBLE);
        }
    }
}

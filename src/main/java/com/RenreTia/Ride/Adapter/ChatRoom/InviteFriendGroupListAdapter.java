/*
 * Lists friends as rows of avatar, name and checkbox, all using one layout. getView reuses a
 * recycled row when given one, stores the ViewHolder in its tag, then fills the views from the
 * Result_client at that position. The checkbox is driven only by the item's checkbox field. A
 * change in selection must therefore be written back to that field, with the list redrawn, for it
 * to survive recycling.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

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

public class InviteFriendGroupListAdapter extends ArrayAdapter<Result_client> {
    private ViewHolder holder;

    public InviteFriendGroupListAdapter(Context context, ArrayList<Result_client> list) {
        super(context, R.layout.invite_friend_list, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            holder = new ViewHolder();

            // Builds the inflater from the adapter's own context rather than the parent's.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.invite_friend_list, viewGroup, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view);

        showText(i);
        showImage(i);
        showCheckBox(i);

        return view;
    }

    private void findView(View view) {
        holder.civ_friend = view.findViewById(R.id.civ_friend);
        holder.tv_name = view.findViewById(R.id.tv_name);
        holder.cb_friend = view.findViewById(R.id.cb_friend);
    }

    private void showText(int position) {
        holder.tv_name.setText(getItem(position).userName);
    }

    private void showImage(int position) {
        AsyncImageLoader.loadImage(holder.civ_friend, getItem(position).userPhoto);
    }

    /**
     * Overwrites the checkbox on every bind, so a recycled row never keeps a previous friend's
     * tick.
     */
    private void showCheckBox(int position) {
        holder.cb_friend.setChecked(getItem(position).checkbox);
    }

    static class ViewHolder {
        ImageView civ_friend;
        TextView tv_name;
        CheckBox cb_friend;
    }
}

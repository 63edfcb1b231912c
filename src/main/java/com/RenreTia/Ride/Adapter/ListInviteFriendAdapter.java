/*
 * Renders friends as checkable rows, using a layout that also contains an invite button. Rows are
 * recycled through a ViewHolder tag whose views are looked up only at first inflation. The shared
 * holder field is set before the name, check state and photo are written.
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

import com.RenreTia.Ride.DataType.GetNonGoingCarpoolFriendList.Friend;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

//邀請好友列表(勾選)
public class ListInviteFriendAdapter extends ArrayAdapter<Friend> {
    //自訂ViewHolder
    static class ViewHolder {
        ImageView circleimg;
        TextView tv_name;
        CheckBox invite_checkBox;
    }

    private ViewHolder holder;

    public ListInviteFriendAdapter(Context context, ArrayList<Friend> valuesProperty) {
        super(context, R.layout.invite_friend_list2,valuesProperty);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.invite_friend_list2, parent, false);
            findView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The button is looked up directly and hidden on each bind, and the checkbox is shown, so
        // the shared layout serves this checklist form.
        convertView.findViewById(R.id.btn_invite).setVisibility(View.GONE);
        holder.invite_checkBox.setVisibility(View.VISIBLE);

        holder.tv_name.setText(getItem(position).userName);
        // The check state is set from the item on every bind, so a recycled row never keeps the
        // previous friend's tick.
        holder.invite_checkBox.setChecked(getItem(position).checked);
        ShowUserPhoto(position);

        return convertView;
    }

    private void findView(View view) {
        holder.circleimg = view.findViewById(R.id.circleimg);
        holder.tv_name = view.findViewById(R.id.tv_name);
        holder.invite_checkBox = view.findViewById(R.id.invite_checkBox);
    }

    private void ShowUserPhoto(int position) {
        AsyncImageLoader.loadImage(holder.circleimg,getItem(position).userPhoto);
    }
}

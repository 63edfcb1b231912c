/*
 * Builds one row per group member, showing the user's name and avatar. Each getView inflates a
 * fresh row rather than reusing convertView and stores its views in the shared fields. The helpers
 * then read those fields, so ComponentInit must run before the name and photo are set in the same
 * call. Items are read by position from the list passed to the constructor.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.GetCueList.tags_client;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

//群組成員列表
public class ListCueMemberAdapter extends ArrayAdapter<tags_client> {
    private View rowView;
    private ArrayList<tags_client> getActivityMemberList;
    private TextView member_name;
    private ImageView member_imageView;

    public ListCueMemberAdapter(Context context, ArrayList<tags_client> valuesProperty) {
        super(context, R.layout.activity_member_list, valuesProperty);
        getActivityMemberList = valuesProperty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.activity_member_list, parent, false);
        ComponentInit(rowView);
        member_name.setText(getActivityMemberList.get(position).userName);
        ShowUserPhoto(position);
        return rowView;
    }

    private void ComponentInit(View convertView) {
        member_name = convertView.findViewById(R.id.member_name);
        member_imageView = convertView.findViewById(R.id.member_imageView);
    }

    //用戶頭像
    private void ShowUserPhoto(int position) {
        String user_photo = getActivityMemberList.get(position).userPhoto;
        AsyncImageLoader.loadImage(member_imageView,user_photo);
        // The image view is set visible on every bind, whatever the loader does with the photo
        // value.
        member_imageView.setVisibility(View.VISIBLE);
    }
}

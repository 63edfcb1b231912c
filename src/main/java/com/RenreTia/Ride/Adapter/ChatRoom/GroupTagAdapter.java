/*
 * Shows group members as rows holding an avatar and a name, all using a single layout. getView
 * inflates a row only when no recycled view is given and keeps the ViewHolder in the view's tag.
 * It then fills both views from the Member at that position, loading the avatar through
 * AsyncImageLoader.
 */
package com.RenreTia.Ride.Adapter.ChatRoom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail.Member;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class GroupTagAdapter extends ArrayAdapter<Member> {
    /**
     * Holder for the row being bound; getView reassigns it on each call and the helpers read it.
     */
    private ViewHolder holder;

    public GroupTagAdapter(Context context, ArrayList<Member> list) {
        super(context, R.layout.adapter_group_tag, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_group_tag, viewGroup, false);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        findView(view);

        showText(i);
        showImage(i);

        return view;
    }

    /**
     * Looks both views up again on every bind, recycled rows included.
     */
    private void findView(View view) {
        holder.civ_user = view.findViewById(R.id.civ_user);
        holder.tv_name = view.findViewById(R.id.tv_name);
    }

    private void showText(int position) {
        holder.tv_name.setText(getItem(position).name);
    }

    private void showImage(int position) {
        AsyncImageLoader.loadImage(holder.civ_user, getItem(position).photo);
    }

    static class ViewHolder {
        ImageView civ_user;
        TextView tv_name;
    }
}

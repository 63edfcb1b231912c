/*
 * ArrayAdapter over the hidden-user results. It reuses rows through a holder kept in the view's
 * tag and forwards each row's unhide tap, by position, to a listener set from outside.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.SocialUserHideList.SocialUserHideListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

/**
 * Rows of the hidden-user list: photo, name and an unhide button that reports the row position.
 */
public class UnhideFriendAdapter extends ArrayAdapter<SocialUserHideListRes.Result> {

    /**
     * Must be set before any unhide text is tapped, or the click throws NullPointerException.
     */
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public UnhideFriendAdapter(Context context, ArrayList<SocialUserHideListRes.Result> hiddenList) {
        // The layout id given to super is not used for rows, because getView inflates every row
        // itself.
        super(context, R.layout.adapter_unhide_friend, hiddenList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_unhide_friend, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Photo and name are read from the item at this position in the adapter's list.
        AsyncImageLoader.loadImage(holder.circleimg, getItem(position).userPhoto);
        holder.tv_name.setText(getItem(position).userName);
        // The listener is rebound on every bind so a recycled row reports its current position.
        holder.tv_unhide.setOnClickListener(v -> adapterListener.onClick(position));
        return convertView;
    }

    public interface AdapterListener {
        /**
         * The position indexes the adapter's list, so the receiver looks up the user itself.
         */
        void onClick(int position);
    }

    static class ViewHolder {
        private ImageView circleimg;
        private TextView tv_name, tv_unhide;

        ViewHolder(View view) {
            circleimg = view.findViewById(R.id.circleimg);
            tv_name = view.findViewById(R.id.tv_name);
            tv_unhide = view.findViewById(R.id.tv_unhide);
        }
    }
}

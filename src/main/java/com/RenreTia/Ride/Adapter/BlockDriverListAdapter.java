/*
 * Shows each blocked-driver result as one row of the message_friend_list layout, with a photo
 * loaded asynchronously and the driver's name; rows are recycled through a ViewHolder stored in
 * each view's tag.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.TaxiBlockList.TaxiBlockListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class BlockDriverListAdapter extends ArrayAdapter<TaxiBlockListRes.Results>{

    /**
     * The same list passed to the superclass; getView reads rows from it by position, so it must
     * stay in step with the adapter's count.
     */
    private  ArrayList<TaxiBlockListRes.Results>driver_list;

    public  BlockDriverListAdapter(Context context, ArrayList<TaxiBlockListRes.Results> driver_list){
        super(context,R.layout.message_friend_list,driver_list);
        this.driver_list = driver_list;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;
        // A row is inflated only when no recycled view is offered; storing the holder as the tag
        // lets later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView =  inflater.inflate(R.layout.message_friend_list,parent,false);

            final ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            holder = viewHolder;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Photo and name are set on every call because a recycled row still shows the previous
        // item's values.
        AsyncImageLoader.loadImage(holder.circleimg, driver_list.get(position).facePhoto);
        holder.tv_name.setText(driver_list.get(position).name);


        return convertView;
    }

    static class ViewHolder {
        private ImageView circleimg;
        private TextView tv_name;

        ViewHolder(View view) {
            this.circleimg = (ImageView) view.findViewById(R.id.circleimg);
            this.tv_name = (TextView) view.findViewById(R.id.tv_name);

        }
    }

}

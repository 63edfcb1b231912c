/*
 * Shows one picture per scenic spot result, loading the first entry of each result's picture array
 * through AsyncImageLoader. getView inflates or recycles the row and stores its holder in the
 * shared holder field. findView and setPicture then read that field in turn.
 */
package com.RenreTia.Ride.Adapter.Transport.MRT;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.RenreTia.Ride.DataType.Transport.ScenicSpotList.ScenicSpotListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class MRTStationViewPointAdapter extends ArrayAdapter<ScenicSpotListRes.Result> {
    /**
     * Valid only for the row that the latest getView call is binding.
     */
    private ViewHolder holder;
    private ArrayList<ScenicSpotListRes.Result> list;
    private final Context context;

    public MRTStationViewPointAdapter(Context context, ArrayList<ScenicSpotListRes.Result> list){
        super(context, R.layout.metro_station_viewpoint_layout, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.metro_station_viewpoint_layout, parent, false);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        findView(convertView);
        setPicture(position);
        return convertView;
    }

    static class ViewHolder{
        private ImageView image;
    }

    private void findView(View view){
        holder.image = view.findViewById(R.id.image);
    }

    private void setPicture(int position){
        // picture must be non-null with at least one entry, since only index 0 is read; the call
        // passes the argument 2.
        AsyncImageLoader.loadImage(holder.image, list.get(position).picture[0], 2);
        // The view is made visible only after the load request has been issued.
        holder.image.setVisibility(View.VISIBLE);
    }
}

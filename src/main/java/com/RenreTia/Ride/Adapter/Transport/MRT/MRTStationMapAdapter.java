/*
 * Shows one picture per row from a list of strings, each handed to AsyncImageLoader as the image
 * source for its row. getView inflates or recycles the row and sets the shared holder field, then
 * runs findView and setPicture in that order.
 */
package com.RenreTia.Ride.Adapter.Transport.MRT;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class MRTStationMapAdapter extends ArrayAdapter<String> {
    private ViewHolder holder;
    private ArrayList<String> list;

    public MRTStationMapAdapter(Context context, ArrayList<String> list){
        super(context, R.layout.metro_stationmap_layout, list);
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // The inflater comes from the parent's context, because this adapter keeps no context
        // field of its own.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.metro_stationmap_layout, parent, false);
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
        // The list entry at this position goes to AsyncImageLoader with the argument 3, and the
        // view is made visible after the request is issued.
        AsyncImageLoader.loadImage(holder.image, list.get(position), 3);
        holder.image.setVisibility(View.VISIBLE);
    }
}

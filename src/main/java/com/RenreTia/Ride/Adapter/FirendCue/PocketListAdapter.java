/*
 * Binds pocket-list results into trip_list rows, each showing the host photo, host name and title.
 * getView reuses a recycled row's ViewHolder from its tag, or inflates a new row and stores a new
 * holder. It then sets the shared holder field, refreshes it with findView and fills it through
 * the three show helpers.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class PocketListAdapter extends ArrayAdapter<PocketListRes.Result> {
    /**
     * Holder for the row that getView is binding now; each show helper reads it, so findView must
     * run before them.
     */
    private ViewHolder holder;
    public PocketListAdapter(Context context, ArrayList<PocketListRes.Result> triplist) {
        super(context, R.layout.trip_list,triplist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            holder=new ViewHolder();
            convertView=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trip_list,parent,false);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Looks up the children again even on recycled rows before any helper writes to them.
        findView(convertView);
        showImage(position);
        showHostName(position);
        showTitle(position);

        return convertView;
    }
    private void findView(View cuslist){
        holder.circleimg=(ImageView) cuslist.findViewById(R.id.circleimg);
        holder.tv_hostname=(TextView)cuslist.findViewById(R.id.tv_hostname);
        holder.tv_name=(TextView)cuslist.findViewById(R.id.tv_name);
    }
    private void showImage(int position){
        AsyncImageLoader.loadImage(holder.circleimg,getItem(position).hostPhoto);
    }
    private void showHostName(int position){
        holder.tv_hostname.setText(getItem(position).hostName);
    }
    private void showTitle(int position){
        holder.tv_name.setText(getItem(position).title);
    }

    static class ViewHolder{
        ImageView circleimg;
        TextView tv_hostname,tv_name;
    }
}

/*
 * Binds saved-cue results into cue_save_list rows for a list view. getView inflates a row only
 * when none is recycled and keeps a ViewHolder in the row's tag. It points the shared holder field
 * at that holder, then calls findView, showText, showImage and showRating in turn. The helpers
 * read the holder field rather than taking it as a parameter, so findView has to run first on
 * every call.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.FriendCue.CueSaveList.CueSaveListRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;

public class CueSaveListAdapter extends ArrayAdapter<CueSaveListRes.Result>{
    /**
     * Holder for the row being bound right now. getView reassigns it on every call and the show
     * helpers read it, so it only describes the current row during one getView call.
     */
    private ViewHolder holder;
    /**
     * One Calendar is reused for every row; showText sets its time before reading any field.
     */
    private Calendar c=Calendar.getInstance();
    public CueSaveListAdapter(Context context, ArrayList<CueSaveListRes.Result> cuelist) {
        super(context, R.layout.cue_save_list,cuelist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            holder=new ViewHolder();
            convertView=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cue_save_list,parent,false);
            convertView.setTag(holder);
        }else
            holder=(ViewHolder)convertView.getTag();
        // Runs for recycled rows as well, so every child is looked up again before the show
        // helpers use it.
        findView(convertView);
        showText(position);
        showImage(position);
        showRating(position);

        return convertView;
    }
    private void findView(View cumtomview){
        holder.img =(ImageView) cumtomview.findViewById(R.id.img);
        holder.img_category=(ImageView) cumtomview.findViewById(R.id.img_category);
        holder.circleimg=(ImageView) cumtomview.findViewById(R.id.circleimg);
        holder.img_privacy=(ImageView) cumtomview.findViewById(R.id.img_privacy);
        holder.img_post=(ImageView) cumtomview.findViewById(R.id.img_post);
        holder.tv_name=(TextView) cumtomview.findViewById(R.id.tv_name);
        holder.tv_time=(TextView) cumtomview.findViewById(R.id.tv_time);
        holder.tv_placeName=(TextView)cumtomview.findViewById(R.id.tv_placeName);
        holder.tv_address=(TextView)cumtomview.findViewById(R.id.tv_address);
        holder.tv_distance=(TextView)cumtomview.findViewById(R.id.tv_distance);
        holder.tv_star=(TextView)cumtomview.findViewById(R.id.tv_star);
        holder.rb_article=(RatingBar)cumtomview.findViewById(R.id.rb_article);

    }
    private void showText(int position){
        holder.tv_name.setText(getItem(position).hostName);
        c.setTimeInMillis(getItem(position).time);
        // Calendar.MONTH counts from zero, so the +1 makes January print as 01; the fields are
        // read in the calendar's default time zone.
        holder.tv_time.setText(String.format("%4d/%02d/%02d %02d:%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE)));
        // A null or empty place name falls back to the address, so an unnamed place is titled by
        // its address.
        if(getItem(position).location.name!=null&&getItem(position).location.name.length()>0)
            holder.tv_placeName.setText(getItem(position).location.name);
        else
            holder.tv_placeName.setText(getItem(position).location.address);
        holder.tv_address.setText(getItem(position).location.address);
        holder.tv_distance.setText(setDistanceFormat(getItem(position).distance));
        // The rating is rounded to one decimal, so 4.26 shows as "4.3". The unit_review_count
        // string formats reviewsNumber and is appended after it.
        holder.tv_star.setText(String.format("%.1f",getItem(position).rating)+getContext().getString(R.string.unit_review_count, getItem(position).reviewsNumber));
    }
    private void showRating(int position){
        holder.rb_article.setRating((float) getItem(position).rating);
    }
    private void showImage(int position){
        // Category codes 0 to 3 each get their own tint here and their own icon on the next line.
        // Any other value falls through to the last colour and ic_traffic.
        holder.img.setColorFilter((getItem(position).category==0)?Color.argb(255, 0, 0, 0):(getItem(position).category==1)?Color.argb(255, 20, 157, 87):(getItem(position).category==2)?Color.argb(255, 255, 170, 0):(getItem((position)).category==3)?Color.argb(255, 244, 65, 28):Color.argb(255, 72, 123, 252));
        holder.img_category.setImageResource((getItem(position).category==0)?R.drawable.ic_question:(getItem(position).category==1)?R.drawable.ic_viewpoint:(getItem(position).category==2)?R.drawable.ic_restaurant:(getItem((position)).category==3)?R.drawable.ic_activity:R.drawable.ic_traffic);
        holder.img_category.setColorFilter(getContext().getResources().getColor(android.R.color.white));
        // Privacy 0 and 1 have their own icons; every other value shows ic_self.
        holder.img_privacy.setImageResource((getItem(position).privacy==0)?R.drawable.ic_public:(getItem(position).privacy==1)?R.drawable.ic_friend:R.drawable.ic_self);
        holder.img_privacy.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray));
        AsyncImageLoader.loadImage(holder.circleimg,getItem(position).hostPhoto);
        // Only the first photo is shown; an entry without photos leaves the post image empty.
        if(getItem(position).photo!=null&&getItem(position).photo.length>0)
            AsyncImageLoader.loadImage(holder.img_post,getItem(position).photo[0].small,3);
        else
            Glide.with(holder.img_post).clear(holder.img_post);
    }
    /**
     * Below 1000 the distance is rounded to a whole number for unit_distance_m, so 842.6 shows as
     * 843. From 1000 up it is divided by 1000 as a float for unit_distance_km, so 1500 shows as
     * 1.5. The test uses the raw value, so 999.6 stays on the first branch and shows as 1000.
     */
    private String setDistanceFormat(double distance){
        return distance<1000? getContext().getString(R.string.unit_distance_m,(int)Math.round(distance)):getContext().getString(R.string.unit_distance_km,(float)(distance/1000));
    }

    static class ViewHolder{
        ImageView circleimg,img,img_category,img_privacy,img_post;
        TextView tv_name,tv_time,tv_placeName,tv_address,tv_distance,tv_star;
        RatingBar rb_article;
    }

}

/*
 * Binds ranked hotel entries into rows of the cue_place_selection_list layout for a list view.
 * getView obtains a row and its ViewHolder, either newly inflated or recycled from the row's tag.
 * It then runs findView, showImage, showText and showRating in that order, and all four read the
 * shared holder field and the item at the row's position. The rank badge and the colour of the
 * rank text depend on the item's zero-based index, with the first three places each given their
 * own look.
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

import com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet.LineBotHotelGetRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class CuePlaceHotelAdapter extends ArrayAdapter<LineBotHotelGetRes.Result.Content> {
    /**
     * getView reassigns this at the start of every call, and the helpers read it instead of taking
     * a parameter, so they must only run after getView has set it for the current row.
     */
    private ViewHolder holder;

    public CuePlaceHotelAdapter(Context context, ArrayList<LineBotHotelGetRes.Result.Content> hotel) {
        super(context, R.layout.cue_place_selection_list, hotel);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so a new row is inflated and a
        // fresh holder is stored as its tag. Otherwise the holder already in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_selection_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // findView looks the child views up again on every call, so the holder's fields always
        // point into the row that is returned.
        findView(convertView);
        showImage(position);
        showText(position);
        showRating(position);

        return convertView;
    }

    private void findView(View v) {
        holder.img_place = v.findViewById(R.id.img_place);
        holder.img_rank = v.findViewById(R.id.img_rank);
        holder.tv_placeName = v.findViewById(R.id.tv_placeName);
        holder.tv_address = v.findViewById(R.id.tv_address);
        holder.tv_rank = v.findViewById(R.id.tv_rank);
        holder.tv_distance = v.findViewById(R.id.tv_distance);
        holder.tv_star = v.findViewById(R.id.tv_star);
        holder.rb_place = v.findViewById(R.id.rb_place);
    }

    private void showImage(int position) {
        // The item's photo string goes straight to the loader. The checks below give indexes 0, 1
        // and 2 their own drawables and colours, and any other index, including negative ones,
        // gets the ic_other_rank look.
        AsyncImageLoader.loadImage(holder.img_place, getItem(position).photo, 3);
        if (getItem(position).index == 0) {
            holder.img_rank.setImageResource(R.drawable.ic_first_rank);
            holder.tv_rank.setTextColor(Color.parseColor("#F2B666"));
        } else if (getItem(position).index == 1) {
            holder.img_rank.setImageResource(R.drawable.ic_second_rank);
            holder.tv_rank.setTextColor(Color.parseColor("#AEAEAF"));
        } else if (getItem(position).index == 2) {
            holder.img_rank.setImageResource(R.drawable.ic_third_rank);
            holder.tv_rank.setTextColor(Color.parseColor("#B09058"));
        } else {
            holder.img_rank.setImageResource(R.drawable.ic_other_rank);
            holder.tv_rank.setTextColor(Color.parseColor("#7FB5BB"));
        }
    }

    private void showText(int position) {
        holder.tv_placeName.setText(getItem(position).name);
        holder.tv_address.setText(getItem(position).vicinity);
        // The index is zero-based, so 1 is added for display; index 0 is formatted into
        // num_ranking as 1.
        holder.tv_rank.setText(getContext().getString(R.string.num_ranking, getItem(position).index + 1));
        // Distance is divided by 1000 before it is formatted with unit_distance_km, so 2500 shows
        // as 2.5.
        holder.tv_distance.setText(getContext().getString(R.string.unit_distance_km, getItem(position).distance / 1000f));
        // The raw rating is joined in front of the formatted review-count text, so this line shows
        // the full rating while the bar below shows half of it.
        holder.tv_star.setText(getItem(position).rating + getContext().getString(R.string.unit_review_count, getItem(position).reviewsNumber));
    }

    private void showRating(int position) {
        // The rating is halved for the RatingBar, so a rating of 8.0 fills 4.0 on the bar.
        holder.rb_place.setRating((float) (getItem(position).rating / 2.0));
    }

    static class ViewHolder {
        ImageView img_place, img_rank;
        TextView tv_placeName, tv_address, tv_rank, tv_distance, tv_star;
        RatingBar rb_place;
    }
}

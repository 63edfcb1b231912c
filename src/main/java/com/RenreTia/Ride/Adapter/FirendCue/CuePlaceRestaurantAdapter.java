/*
 * Binds ranked restaurant entries into rows of the cue_place_selection_list layout. getView gets a
 * fresh or recycled row and its ViewHolder. It then calls findView, showImage, showText and
 * showRating in turn, each working through the shared holder field on the item at the row's
 * position. Entries at index 0, 1 and 2 get distinct rank badges and rank-text colours, and every
 * later index shares one look. The displayed rank is the index plus one.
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

import com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet.LineBotRestaurantGetRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class CuePlaceRestaurantAdapter extends ArrayAdapter<LineBotRestaurantGetRes.Result.Content> {
    /**
     * Reassigned by every getView call and read by the helper methods, so they bind whichever row
     * getView is currently handling and must not be called on their own.
     */
    private ViewHolder holder;

    public CuePlaceRestaurantAdapter(Context context, ArrayList<LineBotRestaurantGetRes.Result.Content> restaurant) {
        super(context, R.layout.cue_place_selection_list, restaurant);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means nothing can be recycled, so a row is inflated and a new holder
        // is attached as its tag. A non-null one already carries its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_selection_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The child views are looked up again on every bind, so the holder's fields always match
        // the returned row.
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
        // The photo field is handed directly to the loader. The chain below gives each of indexes
        // 0, 1 and 2 its own drawable and colour, and any other value falls to the shared
        // ic_other_rank branch.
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
        // Adding 1 turns the zero-based index into the displayed rank, so index 2 is formatted
        // into num_ranking as 3.
        holder.tv_rank.setText(getContext().getString(R.string.num_ranking, getItem(position).index + 1));
        // Dividing by 1000 gives the kilometre figure for unit_distance_km, so a distance of 800
        // shows as 0.8.
        holder.tv_distance.setText(getContext().getString(R.string.unit_distance_km, getItem(position).distance / 1000f));
        // The rating value is placed in front of the formatted review-count string.
        holder.tv_star.setText(getItem(position).rating + getContext().getString(R.string.unit_review_count, getItem(position).reviewsNumber));
    }

    private void showRating(int position) {
        // The rating is only cast to float and not scaled, so the bar shows the same number as the
        // text.
        holder.rb_place.setRating((float) getItem(position).rating);
    }

    static class ViewHolder {
        ImageView img_place, img_rank;
        TextView tv_placeName, tv_address, tv_rank, tv_distance, tv_star;
        RatingBar rb_place;
    }
}

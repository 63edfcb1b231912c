/*
 * Binds ranked travel entries into rows of the cue_place_selection_list layout. getView prepares a
 * row, inflating a new one or reusing a recycled one together with the ViewHolder kept in its tag.
 * It then calls findView, showImage, showText and showRating, which all work on the shared holder
 * field and the item at the row's position. The item's zero-based index selects one of three
 * distinct rank badges and colours for the top three places, or a common one for the rest.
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

import com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet.LineBotTravelGetRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class CuePlaceTravelAdapter extends ArrayAdapter<LineBotTravelGetRes.Result.Content> {
    /**
     * Each getView call sets this before the helpers run, and the helpers have no other way to
     * reach the row's views.
     */
    private ViewHolder holder;

    public CuePlaceTravelAdapter(Context context, ArrayList<LineBotTravelGetRes.Result.Content> travel) {
        super(context, R.layout.cue_place_selection_list, travel);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When there is no recycled row, a new row is inflated and a new holder is stored in its
        // tag; a recycled row's tag yields its existing holder.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_selection_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Re-finding the child views on each call keeps the holder pointed at the row being
        // returned.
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
        // The photo string is passed unchanged to the loader. Indexes 0, 1 and 2 each pick their
        // own drawable and text colour, and every other index, negative ones included, uses
        // ic_other_rank.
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
        // The rank shown is the index plus one, so index 0 appears as rank 1.
        holder.tv_rank.setText(getContext().getString(R.string.num_ranking, getItem(position).index + 1));
        // Distance over 1000 gives the kilometre value, so 3400 shows as 3.4.
        holder.tv_distance.setText(getContext().getString(R.string.unit_distance_km, getItem(position).distance / 1000f));
        // The rating number is joined directly before the formatted review-count text.
        holder.tv_star.setText(getItem(position).rating + getContext().getString(R.string.unit_review_count, getItem(position).reviewsNumber));
    }

    private void showRating(int position) {
        // The rating is cast to float and shown on the bar without scaling.
        holder.rb_place.setRating((float) getItem(position).rating);
    }

    static class ViewHolder {
        ImageView img_place, img_rank;
        TextView tv_placeName, tv_address, tv_rank, tv_distance, tv_star;
        RatingBar rb_place;
    }
}

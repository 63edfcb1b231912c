/*
 * Binds place search results into rows of the cue_place_list layout. getView obtains a recycled or
 * newly inflated row and its ViewHolder. findView, showImage, showText and showRating then fill
 * the row from the item at that position through the shared holder field. When the item has
 * photos, the picture is loaded from a URL built from the first photo reference. The address shown
 * depends on the item's mode.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Constants;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesSearchRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.util.ArrayList;

public class CuePlaceListAdapter extends ArrayAdapter<PlacesSearchRes.Result> {
    /**
     * Each getView call sets this, and the helpers read it, so they always bind the row most
     * recently passed through getView.
     */
    private ViewHolder holder;

    public CuePlaceListAdapter(Context context, ArrayList<PlacesSearchRes.Result> place) {
        super(context, R.layout.cue_place_list, place);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a recycled row, a new one is inflated and given a new holder as its tag; a
        // recycled row brings back the holder it was tagged with.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        showImage(position);
        showText(position);
        showRating(position);

        return convertView;
    }

    private void findView(View v) {
        holder.img_place = v.findViewById(R.id.img_place);
        holder.tv_placeName = v.findViewById(R.id.tv_placeName);
        holder.tv_address = v.findViewById(R.id.tv_address);
        holder.tv_distance = v.findViewById(R.id.tv_distance);
        holder.tv_star = v.findViewById(R.id.tv_star);
        holder.rb_place = v.findViewById(R.id.rb_place);
    }

    private void showImage(int position) {
        // Only index 0 is read, so a non-null photos array must hold at least one entry. A null
        // array falls back to the platform's gallery icon.
        if (getItem(position).photos != null) {
            //取得第一張照片
            String image = Constants.getGoogleAPIURL() + "maps/api/place/photo?maxwidth=600&photoreference=" + getItem(position).photos[0].photo_reference + "&key=YOUR_GOOGLE_API_KEY";
            // The URL is the Constants base followed by the place photo path, a maximum width of
            // 600 and the first photo's reference.
            AsyncImageLoader.loadImage(holder.img_place, image, 3);
        } else {
            holder.img_place.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    private void showText(int position) {
        holder.tv_placeName.setText(getItem(position).name);
        // In mode 0, vicinity is preferred and formatted_address is used only when vicinity is
        // empty, so vicinity must be non-null in that mode. Every other mode shows
        // formatted_address.
        if (getItem(position).mode == 0) {
            if (getItem(position).vicinity.length() > 0)
                holder.tv_address.setText(getItem(position).vicinity);
            else
                holder.tv_address.setText(getItem(position).formatted_address);
        } else {
            holder.tv_address.setText(getItem(position).formatted_address);
        }
        // Distance divided by 1000 fills the kilometre string, so 1200 shows as 1.2.
        holder.tv_distance.setText(getContext().getString(R.string.unit_distance_km, getItem(position).distance / 1000f));
        holder.tv_star.setText(getItem(position).rating + getContext().getString(R.string.unit_review_count, getItem(position).user_ratings_total));
    }

    private void showRating(int position) {
        // The rating goes to the RatingBar unscaled, with no halving.
        holder.rb_place.setRating(getItem(position).rating);
    }

    static class ViewHolder {
        ImageView img_place;
        TextView tv_placeName, tv_address, tv_distance, tv_star;
        RatingBar rb_place;
    }
}

/*
 * Binds each driver offer (a `Data` item) to one row of a list. Rows are reused through a
 * `ViewHolder` kept in the row's tag, but `findView` still looks up every child view on each bind.
 * After that, a fixed run of `show*` helpers each read the item at `position` and fill one part of
 * the row. The `holder` field is state shared between `getView` and the helpers: `getView` sets it
 * first, so the helpers only work when called from there. The `mode` passed to the constructor
 * decides whether the price area is shown at all.
 */
package com.RenreTia.Ride.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.DataType.OrderRequestRefresh.Data;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListOrderCallDriverAdapter extends ArrayAdapter<Data> {
    /**
     * Used only for distances of 1 and above, giving at most two decimals: 3.456 becomes "3.46"
     * and 2.0 becomes "2".
     */
    private DecimalFormat df =new DecimalFormat("#.##");
    /**
     * Holder of the row currently being bound. `getView` reassigns it on every call, and each
     * `show*` helper writes through it.
     */
    private ViewHolder holder;
    /**
     * 0 shows the fee title and price layouts. Any other value hides both in `showPrice`.
     */
    private int mode = 0;

    public ListOrderCallDriverAdapter(Context context, ArrayList<Data> objects, int mode) {
        super(context, R.layout.order_driverchoose_list, objects);
        this.mode = mode;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated without attaching it to `parent` (the list attaches it itself),
        // and its holder is stored as the tag so that a recycled `convertView` brings its holder
        // back.
        if(convertView == null){
            holder = new ViewHolder();
            convertView =inflater.inflate(R.layout.order_driverchoose_list, parent, false);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Runs for both new and recycled rows, so the holder's fields are refilled with the same
        // child views on every bind.
        findView(convertView);

        showName(position);
        showPhoto(position);
        showDistance(position);
        showSeat(position);
        showStar(position);
        showBrand(position);
        showPrice(position);
        showOnline(position);
        showRankView(position);
        showFavorite(position);

        return convertView;
    }

    private void findView(View rowView) {
        holder.civ_driver = rowView.findViewById(R.id.civ_driver);
        holder.img_rank = rowView.findViewById(R.id.img_rank);
        holder.tv_name = rowView.findViewById(R.id.tv_name);
        holder.tv_distance = rowView.findViewById(R.id.tv_distance);
        holder.tv_fiveStarGrade = rowView.findViewById(R.id.tv_fiveStarGrade);
        holder.tv_brand = rowView.findViewById(R.id.tv_brand);
        holder.tv_fee = rowView.findViewById(R.id.tv_fee);
        holder.tv_seat = rowView.findViewById(R.id.tv_seat);
        holder.tv_favorite = rowView.findViewById(R.id.tv_favorite);
        holder.ll_price = rowView.findViewById(R.id.ll_price);
        holder.ll_feeTitle = rowView.findViewById(R.id.ll_feeTitle);
        holder.fl_online = rowView.findViewById(R.id.fl_online);
        holder.fl_offline = rowView.findViewById(R.id.fl_offline);
        holder.fl_runLine = rowView.findViewById(R.id.fl_runLine);
    }

    /**
     * All three status frames are reset to GONE first, because a recycled row still carries the
     * visibility left by the previous item.
     */
    private void showOnline(int position) {
        holder.fl_offline.setVisibility(View.GONE);
        holder.fl_online.setVisibility(View.GONE);
        holder.fl_runLine.setVisibility(View.GONE);

        // Status 2 shows the offline frame, 3 the online frame and 4 the run-line frame. Any other
        // status leaves all three hidden.
        switch (this.getItem(position).driver.status) {
            case 2:
                holder.fl_offline.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.fl_online.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.fl_runLine.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    private void showSeat(int position) {
        // `String.valueOf` is needed because `setText(int)` would treat the number as a string
        // resource id.
        holder.tv_seat.setText(String.valueOf(this.getItem(position).driver.seatNum));
    }

    private void showDistance(int position) {
        // Values below 1 are shown in metres after multiplying by 1000 and rounding: 0.4567 gives
        // round(456.7) = 457, shown as "457 m". Otherwise the value goes through `df`, e.g. 1.5
        // gives "1.5 km".
        if(this.getItem(position).distance < 1) holder.tv_distance.setText(Math.round(this.getItem(position).distance * 1000) + " m");
        else holder.tv_distance.setText(df.format(this.getItem(position).distance) + " km");
    }

    private void showBrand(int position) {
        holder.tv_brand.setText(this.getItem(position).car.brand);
    }

    private void showPrice(int position) {
        // A positive price is shown as the number followed by the `nt` string (250 gives "250"
        // plus that text). Exactly 0 shows `not_quote`, and a negative price shows
        // `jump_meter_fee`.
        if(this.getItem(position).price > 0) holder.tv_fee.setText(this.getItem(position).price +""+ this.getContext().getString(R.string.nt));
        else if(this.getItem(position).price == 0) holder.tv_fee.setText(this.getContext().getString(R.string.not_quote));
        else holder.tv_fee.setText(this.getContext().getString(R.string.jump_meter_fee));

        // Both branches set visibility explicitly so a recycled row never keeps the previous row's
        // state.
        if(mode != 0) {
            holder.ll_feeTitle.setVisibility(View.GONE);
            holder.ll_price.setVisibility(View.GONE);
        } else {
            holder.ll_feeTitle.setVisibility(View.VISIBLE);
            holder.ll_price.setVisibility(View.VISIBLE);
        }
    }

    private void showName(int position) {
        holder.tv_name.setText(this.getItem(position).driver.name);
    }

    private void showStar(int position) {
        // The driver's five-star count is passed as the format argument of the
        // `unit_person_give_highest_review` string.
        holder.tv_fiveStarGrade.setText(this.getContext().getString(R.string.unit_person_give_highest_review, this.getItem(position).driver.gradeFiveStarCount));
    }

    private void showPhoto(int position) {
        // Called on every bind, including recycled rows, so the image view is re-targeted to the
        // current item's photo.
        AsyncImageLoader.loadImage(holder.civ_driver,this.getItem(position).driver.facePhoto);
    }


    private void showRankView(int position) {
        // Each listed rank code selects one drawable, and codes 0 and 13 share `ic_taxi_rank_a_1`.
        // Any other code sets no image, so the view keeps whatever image it already had.
        switch (this.getItem(position).driver.rank){
            case 14:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_a_2);
                break;
            case 15:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_a_3);
                break;
            case 23:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_1);
                break;
            case 24:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_2);
                break;
            case 25:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_3);
                break;
            case 33:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_4);
                break;
            case 34:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_5);
                break;
            case 35:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_b_6);
                break;
            case 43:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_c_1);
                break;
            case 44:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_c_2);
                break;
            case 45:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_c_3);
                break;
            case 53:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_d_1);
                break;
            case 54:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_d_2);
                break;
            case 55:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_d_3);
                break;
            case 61:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_e_1);
                break;
            case 62:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_e_2);
                break;
            case 63:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_e_3);
                break;
            case 64:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_e_4);
                break;
            case 0:
            case 13:
                holder.img_rank.setImageResource(R.drawable.ic_taxi_rank_a_1);
                break;
            default:
                break;
        }
    }

    private void showFavorite(int position) {
        // The favourite label is visible only when `isFavorite` is true, and is hidden for every
        // other value.
        if(this.getItem(position).driver.isFavorite != true) {
            holder.tv_favorite.setVisibility(View.GONE);
        } else {
            holder.tv_favorite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the child views of one row. One instance is attached to each inflated row through
     * `setTag`.
     */
    static class ViewHolder {
        ImageView civ_driver;
        ImageView img_rank;
        TextView tv_name;
        TextView tv_distance;
        TextView tv_fiveStarGrade;
        TextView tv_brand;
        TextView tv_fee;
        TextView tv_seat;
        TextView tv_favorite;
        LinearLayout ll_price;
        LinearLayout ll_feeTitle;
        FrameLayout fl_online;
        FrameLayout fl_offline;
        FrameLayout fl_runLine;

    }

}

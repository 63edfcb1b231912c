/*
 * Lists the rating records of an order in order_rating_igave_list rows, showing each rater's name,
 * photo, star grade and optional message. The type passed to the constructor decides whether the
 * give or get rating bar is shown. An optional passenger array, supplied through setPassenger,
 * controls a host tag on the row whose user matches the first passenger's id. getView inflates or
 * reuses a row, refreshes the shared holder through ComponentInit, and then sets each widget so
 * recycled rows are fully overwritten.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderDetail.Passenger;
import com.RenreTia.Ride.DataType.OrderDetail.Record;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ListRatingIGaveAdapter extends ArrayAdapter<Record> {
    private ArrayList<Record> record;
    private ViewHolder holder;
    /**
     * Set from outside through setPassenger; when it is null or empty, getView leaves the host
     * tag's visibility as it is.
     */
    private Passenger[] passenger;
    /**
     * 0 selects the give rating bar; every other value selects the get bar.
     */
    private int type = 0;


    public ListRatingIGaveAdapter(Context context, ArrayList<Record> record, int type) {
        super(context, R.layout.order_rating_igave_list, record);
        this.record = record;
        this.type = type;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater lif = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lif.inflate(R.layout.order_rating_igave_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Looks up the row's views again into the holder on every call, including for recycled
        // rows.
        ComponentInit(convertView);

        holder.name.setText(record.get(position).userName);
        AsyncImageLoader.loadImage(holder.photo, record.get(position).userPhoto);

        // The grade is rounded half up to a whole number of stars: 3.5 becomes 4 and 3.49 becomes
        // 3. The same value is written to both bars, since only one of them is visible.
        BigDecimal bigDecimal = new BigDecimal(record.get(position).grade);
        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        holder.give.setRating(bigDecimal.intValue());
        holder.get.setRating(bigDecimal.intValue());

        // The host tag is shown only when this record's userID equals the id of passenger[0].
        if (passenger != null && passenger.length > 0) {
            for (Passenger pass : passenger) {
                if (record.get(position).userID.equals(passenger[0].id))
                    holder.host_tag.setVisibility(View.VISIBLE);
                else
                    holder.host_tag.setVisibility(View.GONE);
            }
        }

        if (type == 0) {
            holder.give.setVisibility(View.VISIBLE);
            holder.get.setVisibility(View.GONE);
        } else {
            holder.give.setVisibility(View.GONE);
            holder.get.setVisibility(View.VISIBLE);
        }

        // The divider is hidden under the last row only: with five records, position 4 gives 5 ==
        // 5 and hides it.
        if (record.size() == position + 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // An empty message hides the message view entirely instead of leaving a blank line.
        if (!record.get(position).message.equals("")) {
            holder.message.setText(record.get(position).message);

            holder.message.setVisibility(View.VISIBLE);
        } else {
            holder.message.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Replaces the passenger array used for host-tag matching; rows bound after this call use the
     * new array.
     */
    public void setPassenger(Passenger[] passenger) {
        this.passenger = passenger;
    }

    private void ComponentInit(View view) {
        holder.name = (TextView) view.findViewById(R.id.ownername);
        holder.message = (TextView) view.findViewById(R.id.message);
        holder.photo = (ImageView) view.findViewById(R.id.logo);
        holder.host_tag = (ImageView) view.findViewById(R.id.host_tag);
        holder.give = (RatingBar) view.findViewById(R.id.give);
        holder.get = (RatingBar) view.findViewById(R.id.get);
        holder.divider = view.findViewById(R.id.divider);
    }

    /**
     * Caches one rating row's widgets; ComponentInit fills it from the row view.
     */
    static class ViewHolder {
        TextView name;
        TextView message;
        ImageView photo;
        ImageView host_tag;
        RatingBar give;
        RatingBar get;
        LinearLayout divider;
    }
}

/*
 * Lays out the steps of one directions leg as grid cells, each with an icon chosen by travel mode
 * or transit vehicle type and a caption in whole minutes. getCount takes the step count from the
 * leg. getView picks the step as steps[position] from the leg that getItem returns, and inflates a
 * new cell on every call without reusing convertView.
 */
package com.RenreTia.Ride.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.R;

public class GridViewAdapter extends BaseAdapter {

    /**
     * The single leg whose steps array drives both the cell count and each cell's content.
     */
    public DirectionsRes.Leg route;

    public GridViewAdapter(DirectionsRes.Leg route){
        this.route = route;
    }

    /**
     * Returns the whole leg for any position; callers select the step themselves with
     * steps[position].
     */
    @Override
    public DirectionsRes.Leg getItem(int position) {
        return route;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // One cell per step; a null route or steps array throws here.
        return route.steps.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.gridview_itemview, parent, false);

        ImageView my_img = convertView.findViewById(R.id.my_img);
        TextView walk_time_txv = convertView.findViewById(R.id.walk_time_txv);

        // Branch order matters: transit_details is dereferenced only for steps whose travel_mode
        // is neither ARROW nor WALKING.
        if(getItem(position).steps[position].travel_mode.equals("ARROW")){

            // Converts 25 dp to pixels; at density 2.0 the icon becomes 50 px wide, while transit
            // icons below use 40 dp, or 80 px at that density.
            int width = (int) (25 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;
            my_img.setImageResource(R.drawable.ic_directions_to);



        }else if(getItem(position).steps[position].travel_mode.equals("WALKING")){

            int width = (int) (25 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;


            my_img.setImageResource(R.drawable.ic_directions_walk2);



        }else if(getItem(position).steps[position].transit_details.line.vehicle.type.equals("BUS")){

            int width = (int) (40 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;


            my_img.setImageResource(R.drawable.transport_bus);

        }else if(getItem(position).steps[position].transit_details.line.vehicle.type.equals("SUBWAY")){

            int width = (int) (40 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;

             // Only the first agency's name is checked; when none of the three names matches, the
             // subway icon keeps whatever image the inflated layout gives it.
             if(getItem(position).steps[position].transit_details.line.agencies[0].name.contains("台北捷運")){



                 my_img.setImageResource(R.drawable.ic_directions_mrt);

            }else if(getItem(position).steps[position].transit_details.line.agencies[0].name.contains("桃園捷運")){


                my_img.setImageResource(R.drawable.ic_directions_tymc);


            }else if(getItem(position).steps[position].transit_details.line.agencies[0].name.contains("高雄捷運")){


                my_img.setImageResource(R.drawable.ic_directions_krt);


            }

        }else if(getItem(position).steps[position].transit_details.line.vehicle.type.equals("HIGH_SPEED_TRAIN")){

            int width = (int) (40 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;

            my_img.setImageResource(R.drawable.ic_directions_highspeed);

        }else if(getItem(position).steps[position].transit_details.line.vehicle.type.equals("LONG_DISTANCE_TRAIN")) {

            int width = (int) (40 * parent.getContext().getResources().getDisplayMetrics().density);
            my_img.getLayoutParams().width = width;


            my_img.setImageResource(R.drawable.ic_directions_train);

        }

            try{
                // Caption rules mirror the icon rules: arrows get no text, walking and non-bus
                // transit get minutes only, and buses add the line name.
                if(getItem(position).steps[position].travel_mode.equals("ARROW")){

                    walk_time_txv.setText("");

                }else {

                    if (getItem(position).steps[position].travel_mode.equals("WALKING")) {
                        // Minutes are duration seconds divided by 60 with integer truncation,
                        // raised to at least 1: 45 s shows 1 minute, 150 s shows 2.
                        String walkTime = walk_time_txv.getContext().getString(R.string.unit_minute, (getItem(position).steps[position].duration.value / 60 >= 1) ? (getItem(position).steps[position].duration.value / 60) : (1));
                        walk_time_txv.setText(walkTime);
                    } else if (getItem(position).steps[position].transit_details.line.vehicle.type.equals("BUS")) {
                        // Bus captions put the line's short_name on a second line in parentheses,
                        // for example the minutes text followed by a newline and a bracketed line
                        // number.
                        String busTime = walk_time_txv.getContext().getString(R.string.unit_minute, (getItem(position).steps[position].duration.value / 60 >= 1) ? (getItem(position).steps[position].duration.value / 60) : (1)) + "\n(" + getItem(position).steps[position].transit_details.line.short_name + ")";
                        walk_time_txv.setText(busTime);
                    } else {
                        String other = walk_time_txv.getContext().getString(R.string.unit_minute, (getItem(position).steps[position].duration.value / 60 >= 1) ? (getItem(position).steps[position].duration.value / 60) : (1));
                        walk_time_txv.setText(other);
                    }
                }

        }catch(Exception e)
        {
            // Any exception while building the caption, such as a missing duration or transit
            // field, leaves the caption empty and the cell still renders.
            walk_time_txv.setText("");
        }

            return convertView;

    }
}

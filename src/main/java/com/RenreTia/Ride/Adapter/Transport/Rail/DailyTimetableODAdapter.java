/*
 * Binds origin-destination timetable results to rows of dailytimetable_od_layout. getView inflates
 * a row or reuses one, points the shared holder field at that row's ViewHolder, and then findView
 * and setText run in that order against it. setText fills in the departure time, the travel time
 * and the arrival time, and for some items a train label. Because holder is per-adapter state that
 * each getView rewrites, findView and setText are only valid inside that same call.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD.DailyTimetableODRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class DailyTimetableODAdapter extends ArrayAdapter<DailyTimetableODRes.Result>
{
    public DailyTimetableODAdapter(Context context, ArrayList<DailyTimetableODRes.Result> resultArrayList)
    {
        super(context, R.layout.dailytimetable_od_layout, resultArrayList);
    }

    /**
     * Holder of the row being bound right now; getView reassigns it before findView and setText
     * read it.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.dailytimetable_od_layout, parent, false);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Lookups run on every call, recycled rows included, so the holder's fields always belong
        // to convertView.
        findView(convertView);

        setText(position);

        return convertView;
    }

    static class ViewHolder
    {
        TextView class_text;
        TextView originTimeText;
        TextView travelText;
        TextView destinationTimeText;
    }

    private void findView(View convertView)
    {
        holder.class_text = (TextView) convertView.findViewById(R.id.class_text);
        holder.originTimeText = (TextView) convertView.findViewById(R.id.originTimeText);
        holder.travelText = (TextView) convertView.findViewById(R.id.travelText);
        holder.destinationTimeText = (TextView) convertView.findViewById(R.id.destinationTimeText);
    }

    private void setText(int position)
    {
        // Only items with no TrainTypeName get the orange label. Direction "0" shows train_south,
        // a newline and TrainNo, and any other value shows train_north. Direction must be non-null
        // on this path.
        if (this.getItem(position).DailyTrainInfo.TrainTypeName == null)
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_orange2));
            if (this.getItem(position).DailyTrainInfo.Direction.equals("0"))
                holder.class_text.setText(this.getContext().getString(R.string.train_south) + "\n" + this.getItem(position).DailyTrainInfo.TrainNo);
            else
                holder.class_text.setText(this.getContext().getString(R.string.train_north) + "\n" + this.getItem(position).DailyTrainInfo.TrainNo);
        }

        // OriginStopTime, TravelTime's item and DestinationStopTime must be non-null, or these
        // reads throw NullPointerException.
        holder.originTimeText.setText(this.getItem(position).OriginStopTime.DepartureTime);
        holder.travelText.setText(this.getItem(position).TravelTime);
        holder.destinationTimeText.setText(this.getItem(position).DestinationStopTime.ArrivalTime);
    }
}

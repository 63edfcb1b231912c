/*
 * Binds daily train timetable entries between two stations to rows of dailytimetable_od_layout,
 * the same row layout the origin-destination result list uses. getView inflates a row or reuses
 * one with its tagged ViewHolder and stores that holder in a field. findView and then setText work
 * on that holder. setText picks a coloured badge and a localized class label by matching the
 * Chinese train-type name, then fills the departure, travel and arrival times from the entry's
 * first two stop times.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD.DailyTrainTimetableODRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class DailyTrainTimetableODAdapter extends ArrayAdapter<DailyTrainTimetableODRes.TrainTimetable>
{
    public DailyTrainTimetableODAdapter(Context context, ArrayList<DailyTrainTimetableODRes.TrainTimetable> trainTimetableArrayList)
    {
        super(context, R.layout.dailytimetable_od_layout, trainTimetableArrayList);
    }

    /**
     * Shared across calls and valid only for the row that getView is binding at the moment.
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

        // Views are looked up again even for recycled rows, which keeps the holder in step with
        // convertView.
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
        // Branches are tested in order and the first substring match wins, so a name holding more
        // than one keyword takes the earliest branch. The first two keywords give red badges, the
        // third blue and the fourth orange; anything unmatched gets green with train_local. For
        // example, a type name containing 自強 and neither earlier keyword gets rectangle_blue with
        // train_tc_ltd_exp, a newline and TrainNo. TrainTypeName and its Zh_tw must be non-null.
        if (this.getItem(position).TrainInfo.TrainTypeName.Zh_tw.contains("太魯閣"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_red));
            holder.class_text.setText(this.getContext().getString(R.string.train_taroko) + "\n" + this.getItem(position).TrainInfo.TrainNo);
        }
        else if (this.getItem(position).TrainInfo.TrainTypeName.Zh_tw.contains("普悠瑪"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_red));
            holder.class_text.setText(this.getContext().getString(R.string.train_puyuma) + "\n" + this.getItem(position).TrainInfo.TrainNo);
        }
        else if (this.getItem(position).TrainInfo.TrainTypeName.Zh_tw.contains("自強"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_blue));
            holder.class_text.setText(this.getContext().getString(R.string.train_tc_ltd_exp) + "\n" + this.getItem(position).TrainInfo.TrainNo);
        }
        else if (this.getItem(position).TrainInfo.TrainTypeName.Zh_tw.contains("莒光"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_orange2));
            holder.class_text.setText(this.getContext().getString(R.string.train_ck_exp) + "\n" + this.getItem(position).TrainInfo.TrainNo);
        }
        else
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_green2));
            holder.class_text.setText(this.getContext().getString(R.string.train_local) + "\n" + this.getItem(position).TrainInfo.TrainNo);
        }

        // Index 0 supplies the departure and index 1 the arrival, so StopTimes needs at least two
        // entries; with fewer, this throws ArrayIndexOutOfBoundsException.
        holder.originTimeText.setText(this.getItem(position).StopTimes[0].DepartureTime);
        holder.travelText.setText(this.getItem(position).TravelTime);
        holder.destinationTimeText.setText(this.getItem(position).StopTimes[1].ArrivalTime);
    }
}

/*
 * Renders a station's daily timetable as live-board rows, one per train. getView inflates or
 * recycles a rail_live_board_layout row and points the holder field at it, then findView and
 * setText bind and fill it for that position. setText highlights selected trains and picks a badge
 * and label from the Chinese train-type name. It then shows the start-to-end station names in the
 * stored language and the departure time. isDeparture, set by the constructor and by setDirection,
 * decides the colour of the badge text.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class RailStationTimetableAdapter extends ArrayAdapter<DailyStationTimetableTrainDateRes.StationTimetable.Timetable>
{
    public RailStationTimetableAdapter(Context context, boolean isDeparture, ArrayList<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> timetables)
    {
        super(context, R.layout.rail_live_board_layout, timetables);
        this.isDeparture = isDeparture;
        language = DataManager.getInstance().getSP().getLanguage();
    }

    /**
     * true gives black badge text and false gives white; the value is read on every bind.
     */
    private boolean isDeparture;
    private String language;

    /**
     * Valid only during one getView call, which sets it before findView and setText read it.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.rail_live_board_layout, parent, false);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);

        setText(position);

        return convertView;
    }

    static class ViewHolder
    {
        LinearLayout layout;
        TextView class_text;
        TextView direction;
        TextView time_text;
    }

    private void findView(View convertView)
    {
        holder.layout = convertView.findViewById(R.id.layout);
        holder.class_text = (TextView) convertView.findViewById(R.id.class_text);
        holder.direction = (TextView) convertView.findViewById(R.id.direction);
        holder.time_text = (TextView) convertView.findViewById(R.id.time_text);
    }

    private void setText(int position)
    {
        // Both branches set the background, so a recycled row never keeps the previous row's
        // highlight.
        if (this.getItem(position).isSelect)
            holder.layout.setBackgroundColor(Color.parseColor("#F6C101"));
        else
            holder.layout.setBackgroundColor(Color.WHITE);
        // Checked in order, and the first substring match wins. The first two keywords use red
        // badges, the third blue and the fourth orange; everything else is green with train_local.
        // The label is the localized class name, a newline and TrainNo, and TrainTypeName.Zh_tw
        // must be non-null.
        if (this.getItem(position).TrainTypeName.Zh_tw.contains("太魯閣"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_red));
            holder.class_text.setText(this.getContext().getString(R.string.train_taroko) + "\n" + this.getItem(position).TrainNo);
        }
        else if (this.getItem(position).TrainTypeName.Zh_tw.contains("普悠瑪"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_red));
            holder.class_text.setText(this.getContext().getString(R.string.train_puyuma) + "\n" + this.getItem(position).TrainNo);
        }
        else if (this.getItem(position).TrainTypeName.Zh_tw.contains("自強"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_blue));
            holder.class_text.setText(this.getContext().getString(R.string.train_tc_ltd_exp) + "\n" + this.getItem(position).TrainNo);
        }
        else if (this.getItem(position).TrainTypeName.Zh_tw.contains("莒光"))
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_orange2));
            holder.class_text.setText(this.getContext().getString(R.string.train_ck_exp) + "\n" + this.getItem(position).TrainNo);
        }
        else
        {
            holder.class_text.setBackgroundResource((R.drawable.rectangle_green2));
            holder.class_text.setText(this.getContext().getString(R.string.train_local) + "\n" + this.getItem(position).TrainNo);
        }
        holder.class_text.setTextColor(isDeparture ? Color.BLACK : Color.WHITE);

        // The row shows "start-end" only when both names are present, otherwise a single "-".
        // Non-"zh" languages use En with no fallback, so a missing English name prints as "null".
        if (this.getItem(position).StartingStationName != null && this.getItem(position).EndingStationName != null)
        {
            if (language.contains("zh"))
                holder.direction.setText(this.getItem(position).StartingStationName.Zh_tw + "-" + this.getItem(position).EndingStationName.Zh_tw);
            else
                holder.direction.setText(this.getItem(position).StartingStationName.En + "-" + this.getItem(position).EndingStationName.En);
        }
        else
        {
            holder.direction.setText("-");
        }

        // Background and text colour are reset on every bind so a recycled row starts plain.
        holder.time_text.setBackgroundResource(0);
        holder.time_text.setTextColor(Color.parseColor("#000000"));
        holder.time_text.setText(this.getItem(position).DepartureTime);
    }

    public void setDirection(boolean _isDeparture)
    {
        // Takes effect for rows bound after the change; rows already on screen keep their colour
        // until they are bound again.
        this.isDeparture = _isDeparture;
    }
}

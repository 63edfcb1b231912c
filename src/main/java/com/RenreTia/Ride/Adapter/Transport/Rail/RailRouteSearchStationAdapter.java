/*
 * Shows stations as single-text rows of transport_dialog_center_layout, naming each one in the
 * language read from DataManager's stored settings when the adapter is built. getView reuses a row
 * or inflates one, findView binds the shared holder to the row's TextView, and setText writes the
 * name of the station at that position, taken from the list kept in the station field.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationTrain.Station;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class RailRouteSearchStationAdapter extends ArrayAdapter<Station>
{
    public RailRouteSearchStationAdapter(Context context, ArrayList<Station> stations)
    {
        super(context, R.layout.transport_dialog_center_layout, stations);
        // Kept so setText can read stations by position from the same list the superclass was
        // given.
        this.station = stations;
        // Read once, so a language change made after construction only shows in a new adapter.
        language = DataManager.getInstance().getSP().getLanguage();
    }

    private ArrayList<Station> station;
    private String language;

    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.transport_dialog_center_layout, parent, false);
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
        TextView text;
    }

    private void findView(View convertView)
    {
        holder.text = (TextView) convertView.findViewById(R.id.text);
    }

    private void setText(int position)
    {
        // Any language string containing "zh" shows Zh_tw. Other languages show En, falling back
        // to Zh_tw when En is null or empty.
        if (language.contains("zh"))
            holder.text.setText(station.get(position).name.Zh_tw);
        else
        {
            if (station.get(position).name.En != null && station.get(position).name.En.length() > 0)
                holder.text.setText(station.get(position).name.En);
            else
                holder.text.setText(station.get(position).name.Zh_tw);
        }
    }
}

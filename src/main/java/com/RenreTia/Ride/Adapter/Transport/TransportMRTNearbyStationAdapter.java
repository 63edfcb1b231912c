/*
 * Lists nearby metro stations, each with its name and up to three line labels tinted with their
 * line colors. getView reuses or inflates the search-list row and stores its holder in the shared
 * field. findView then resets the labels before setText fills them, so the two calls must run in
 * that order. Station and line names follow the language read once in the constructor.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportMRTNearbyStationAdapter extends ArrayAdapter<Line> {

    private ArrayList<Line> station;
    private String language;

    private ViewHolder holder;

    public TransportMRTNearbyStationAdapter(@NonNull Context context, @NonNull ArrayList<Line> objects) {
        super(context, R.layout.transport_search_list,objects);
        this.station = objects;

        language = DataManager.getInstance().getSP().getLanguage();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.transport_search_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        setText(position);

        return convertView;
    }

    private void findView(View view) {
        holder.station = (TextView) view.findViewById(R.id.station);
        holder.line[0] = (TextView) view.findViewById(R.id.line1);
        holder.line[1] = (TextView) view.findViewById(R.id.line2);
        holder.line[2] = (TextView) view.findViewById(R.id.line3);

        // Reset on every bind, so a row that last showed three lines starts with only the first
        // label visible.
        holder.line[0].setVisibility(View.VISIBLE);
        holder.line[1].setVisibility(View.GONE);
        holder.line[2].setVisibility(View.GONE);
    }

    private void setText(int position) {
        if (language.contains("zh")) {
            holder.station.setText(station.get(position).name.Zh_tw);
        } else {
            holder.station.setText(station.get(position).name.En);
        }

        // A comma in lineColor marks a station on several lines. Names and colors are split in
        // parallel so the i-th name gets the i-th color. The name count drives the loop, so it
        // must not exceed three or the number of colors.
        if (station.get(position).lineColor.contains(",")) {
            String lineName;
            if (language.contains("zh")){
                lineName = station.get(position).lineName.Zh_tw;
            } else {
                lineName = station.get(position).lineName.En;
            }

            String lineColor = station.get(position).lineColor;
            String[] lineNames = lineName.split(",");
            String[] lineColors = lineColor.split(",");
            for (int i=0; i<lineNames.length; i++) {
                // Each color must be a string Color.parseColor accepts, such as #RRGGBB, or it
                // throws IllegalArgumentException.
                holder.line[i].setTextColor(Color.parseColor(lineColors[i]));
                holder.line[i].setText(lineNames[i]);
                holder.line[i].setVisibility(View.VISIBLE);
            }
        } else {
            // With a single line, the first label, already made visible by findView, gets the one
            // color and name.
            holder.line[0].setTextColor(Color.parseColor(station.get(position).lineColor));

            if (language.contains("zh")){
                holder.line[0].setText(station.get(position).lineName.Zh_tw);
            } else {
                holder.line[0].setText(station.get(position).lineName.En);
            }
        }
    }

    static class ViewHolder {
        private TextView station;
        private TextView[] line = new TextView[3];       //maximum three line number
    }
}

/*
 * Shows station search results: each row has a localized station name and up to three coloured
 * labels, one for each line serving the station. findView binds the views, shows the first line
 * label and hides the other two, and setText then fills them for the position. A Station whose
 * name is null becomes a no-results row with every line label hidden.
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

import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportMRTStationSearchAdapter extends ArrayAdapter<Station> {

    private ViewHolder holder;
    private ArrayList<Station> station;
    private String language;

    public TransportMRTStationSearchAdapter(Context context,
                                            ArrayList<Station> station) {

        super(context, R.layout.transport_search_list, station);
        this.station=station;
        language= DataManager.getInstance().getSP().getLanguage();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View rowView;

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.transport_search_list, parent, false);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        findView(rowView);
        setText(position);

        return rowView;
    }

    private void findView(View view) {

        holder.station=view.findViewById(R.id.station);
        holder.line[0]=view.findViewById(R.id.line1);
        holder.line[1]=view.findViewById(R.id.line2);
        holder.line[2]=view.findViewById(R.id.line3);

        // Reset on every bind so a recycled row that showed a transfer station or the no-results
        // entry starts again with exactly one visible label.
        holder.line[0].setVisibility(View.VISIBLE);
        holder.line[1].setVisibility(View.GONE);
        holder.line[2].setVisibility(View.GONE);

    }

    private void setText(int position) {

        // A null name marks the placeholder entry; its lineColor and lineName are not read.
        if(station.get(position).name==null){

            holder.station.setText(getContext().getString(R.string.no_results));
            holder.line[0].setVisibility(View.GONE);
            holder.line[1].setVisibility(View.GONE);
            holder.line[2].setVisibility(View.GONE);

        }else {

            holder.station.setText(language.contains("zh")?station.get(position).name.Zh_tw:station.get(position).name.En);

            // Transfer stations carry comma-separated line names and colours
            if(station.get(position).lineColor.contains(",")){

                // Names and colours are split separately and paired by index: names "A,B" with
                // colours "#111111,#222222" put A in the first colour on label 0 and B in the
                // second on label 1. The loop runs over the names, so it needs at least as many
                // colours and at most three names.
                String[] lineName=(language.contains("zh")?station.get(position).lineName.Zh_tw:station.get(position).lineName.En).split(",");
                String[] lineColor=station.get(position).lineColor.split(",");

                for(int i=0;i<lineName.length;i++){
                    holder.line[i].setTextColor(Color.parseColor(lineColor[i]));
                    holder.line[i].setText(lineName[i]);

                    holder.line[i].setVisibility(View.VISIBLE);
                }

            }else {
                // A single-line station fills only label 0, which findView has already made
                // visible.
                holder.line[0].setTextColor(Color.parseColor(station.get(position).lineColor));
                holder.line[0].setText(language.contains("zh")?station.get(position).lineName.Zh_tw:station.get(position).lineName.En);
            }

        }

    }

    static class ViewHolder {

        private TextView station;
        /**
         * Three slots for the line1 to line3 labels.
         */
        private TextView[] line=new TextView[3];

    }

}

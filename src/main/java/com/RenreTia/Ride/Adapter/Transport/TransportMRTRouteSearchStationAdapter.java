/*
 * Lists metro stations by name alone, using the transport_search_list row layout and picking the
 * Chinese or English name by the language read at construction. getView inflates or reuses a row
 * and its holder, findView binds the station label and the layout's three line labels, and setText
 * writes the name.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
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

public class TransportMRTRouteSearchStationAdapter extends ArrayAdapter<Station> {

    private ViewHolder holder;
    private ArrayList<Station> station;
    private String language;

    public TransportMRTRouteSearchStationAdapter(Context context,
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

        // This adapter never fills the three line labels, so all of them are hidden on every bind,
        // including rows that come back through recycling.
        holder.line[0].setVisibility(View.GONE);
        holder.line[1].setVisibility(View.GONE);
        holder.line[2].setVisibility(View.GONE);

    }

    private void setText(int position) {
        // A language value containing "zh" shows Zh_tw, any other value shows En.
        holder.station.setText(language.contains("zh")?station.get(position).name.Zh_tw:station.get(position).name.En);

    }

    static class ViewHolder {

        private TextView station;
        /**
         * Three slots, matching the line1 to line3 ids looked up in findView.
         */
        private TextView[] line=new TextView[3];

    }

}

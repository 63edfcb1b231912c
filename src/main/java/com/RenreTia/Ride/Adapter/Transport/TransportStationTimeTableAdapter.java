/*
 * Shows a metro station's timetable rows: the station name, a destination label coloured by line,
 * and the next three arrival times. getView reuses or inflates a row and fills the shared holder
 * through findView. setText then binds the MetroTimeTable at that position. A row with no LineID
 * keeps only its station name and hides the timetable block. Otherwise the destination background
 * is picked by line code, the destination text is chosen by language, and the three times are
 * filled in.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroTimeTable;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportStationTimeTableAdapter extends ArrayAdapter<MetroTimeTable> {
    /**
     * Same list passed to the super constructor; setText reads items from it by position.
     */
    private ArrayList<MetroTimeTable> table;
    private ViewHolder holder;
    private String language;

    private static class ViewHolder {
        private LinearLayout timetable_layout;
        private TextView station, destination, time1, time2, time3;
    }

    public TransportStationTimeTableAdapter(Context context, ArrayList<MetroTimeTable> table) {
        super(context, R.layout.transport_station_timetable_layout, table);
        this.table = table;
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.transport_station_timetable_layout, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        findView(convertView);
        setText(position);
        return convertView;
    }

    private void findView(View convertView) {
        holder.timetable_layout = convertView.findViewById(R.id.timetable_layout);
        holder.station = convertView.findViewById(R.id.station);
        holder.destination = convertView.findViewById(R.id.destination);
        holder.time1 = convertView.findViewById(R.id.time1);
        holder.time2 = convertView.findViewById(R.id.time2);
        holder.time3 = convertView.findViewById(R.id.time3);
    }

    private void setText(int position) {
        holder.station.setText(table.get(position).StationName);
        // A null LineID hides the block instead of skipping the row, so the station name still
        // shows.
        if (table.get(position).LineID == null) {
            holder.timetable_layout.setVisibility(View.GONE);
        } else {
            // Each line code maps to its own background. On the R and G lines, a row whose station
            // or destination matches one specific station gets a separate variant; for example, a
            // G row whose StationName equals Xiaobitan uses rectangle_green3.
            switch (table.get(position).LineID) {
                case "BL":
                    holder.destination.setBackgroundResource(R.drawable.rectangle_blue);
                    break;
                case "R":
                    // startsWith(..., 4) compares characters 4 to 6 of StationName; a shorter name
                    // fails that comparison and the English name is compared next.
                    if (table.get(position).StationName.startsWith("新北投", 4) || table.get(position).StationName.equals("Xinbeitou") || table.get(position).DestinationStationName.Zh_tw.equals("新北投")) {
                        holder.destination.setBackgroundResource(R.drawable.rectangle_red3);
                    } else {
                        holder.destination.setBackgroundResource(R.drawable.rectangle_red);
                    }
                    break;
                case "O":
                    holder.destination.setBackgroundResource(R.drawable.rectangle_orange);
                    break;
                case "BR":
                    holder.destination.setBackgroundResource(R.drawable.rectangle_brown);
                    break;
                case "G":
                    if (table.get(position).StationName.startsWith("小碧潭", 4) || table.get(position).StationName.equals("Xiaobitan") || table.get(position).DestinationStationName.Zh_tw.equals("小碧潭")) {
                        holder.destination.setBackgroundResource(R.drawable.rectangle_green3);
                    } else {
                        holder.destination.setBackgroundResource(R.drawable.rectangle_green);
                    }
                    break;
                case "C":
                    holder.destination.setBackgroundResource(R.drawable.rectangle_green10);
                    break;
                case "A":
                    holder.destination.setBackgroundResource(R.drawable.rectangle_purple);
                    break;
            }
            // With a Chinese language, replace strips every occurrence of the character from the
            // destination name, except for the two names compared here, which are shown whole;
            // other languages always show the English name.
            if (table.get(position).DestinationStationName.Zh_tw.equals("台北車站") || table.get(position).DestinationStationName.Zh_tw.equals("高鐵桃園站")) {
                holder.destination.setText(language.contains("zh") ? table.get(position).DestinationStationName.Zh_tw : table.get(position).DestinationStationName.En);
            } else {
                holder.destination.setText(language.contains("zh") ? table.get(position).DestinationStationName.Zh_tw.replace("站", "") : table.get(position).DestinationStationName.En);
            }
            // ArrivalTime needs at least three entries; each of the first three fills one of the
            // three time views in order.
            holder.time1.setText(table.get(position).ArrivalTime[0]);
            holder.time2.setText(table.get(position).ArrivalTime[1]);
            holder.time3.setText(table.get(position).ArrivalTime[2]);
            // Set visible explicitly because a recycled view may have been hidden by an earlier
            // row with no LineID.
            holder.timetable_layout.setVisibility(View.VISIBLE);
        }
    }
}

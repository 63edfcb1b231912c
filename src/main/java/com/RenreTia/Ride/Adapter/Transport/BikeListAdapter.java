/*
 * Shows bike stations as list rows with name, address, available rent and return counts, and
 * distance. getView takes the row's ViewHolder from its tag or makes one with a new
 * bike_station_search_list view. It points the shared holder field at it, then findView binds the
 * TextViews and setText fills them from station by position. The UI language is read once from
 * DataManager's SP in the constructor and decides which station name each row shows.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class BikeListAdapter extends ArrayAdapter<StationBikeRes.Result> {

    private ViewHolder holder;
    /**
     * Read by position in setText; positions come from the adapter built on this same list.
     */
    private ArrayList<StationBikeRes.Result> station;
    private String language;

    public BikeListAdapter(Context context, ArrayList<StationBikeRes.Result> station) {
        super(context, R.layout.bike_station_search_list, station);
        this.station = station;
        // Read only here, so a language change after the adapter is built shows only in a new
        // adapter.
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //取得LayoutInflater以建立view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //尚未有view
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bike_station_search_list, parent, false);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Must follow the holder assignment above, since findView and setText both work on the
        // shared holder field.
        findView(convertView);
        setText(position);
        return convertView;
    }

    private void findView(View convertView) {
        holder.name = convertView.findViewById(R.id.name);
        holder.address = convertView.findViewById(R.id.address);
        holder.rent_text = convertView.findViewById(R.id.rent_text);
        holder.return_text = convertView.findViewById(R.id.return_text);
        holder.distance = convertView.findViewById(R.id.distance);
    }

    private void setText(int position) {

        holder.distance.setText(getContext().getString(R.string.distance) + " : " + setDistanceFormat(station.get(position).distance));
        // Set visible on every call so a reused row always shows the distance line.
        holder.distance.setVisibility(View.VISIBLE);

        // Any language code containing "zh" uses the Zh_tw name; any other prefers En and falls
        // back to Zh_tw when En is null or empty.
        if (language.contains("zh")) {
            holder.name.setText(station.get(position).name.Zh_tw);
        } else {
            if (station.get(position).name.En != null && station.get(position).name.En.length() > 0) {
                holder.name.setText(station.get(position).name.En);
            } else {
                holder.name.setText(station.get(position).name.Zh_tw);
            }
        }
        holder.address.setText(station.get(position).address);
        // A count of zero or below shows as "0", e.g. -1 becomes "0", while 5 shows as "5"; the
        // return count below follows the same rule.
        holder.rent_text.setText(station.get(position).availableRent > 0 ? String.valueOf(station.get(position).availableRent) : "0");
        holder.return_text.setText(station.get(position).availableReturn > 0 ? String.valueOf(station.get(position).availableReturn) : "0");
    }

    /**
     * A value below 1 is shown in meters after rounding, e.g. 0.4567 gives Math.round(456.7) = 457
     * passed to unit_meter; 1 or more, e.g. 2.5, goes as a float to unit_km_last_two.
     */
    private String setDistanceFormat(double dis) {
        if (dis < 1) {
            float result = Math.round(dis * 1000);
            return getContext().getString(R.string.unit_meter, result);
        } else {
            float result = (float) dis;
            return getContext().getString(R.string.unit_km_last_two, result);
        }
    }

    private static class ViewHolder {
        private TextView name, address, rent_text, return_text, distance;
    }
}

/*
 * Renders bike-station search results in a list, each row showing the station name in the user's
 * language, a formatted distance, and the counts of bikes available to rent and spaces available
 * to return. getView reuses or inflates a row and points the shared holder at it. findView then
 * looks up the row's views into that holder, and setText fills them from the item at that
 * position, calling setDistanceFormat for the distance. The language string is read once in the
 * constructor, so a later language change takes effect only in a new adapter.
 */
package com.RenreTia.Ride.Adapter.Transport.Bike;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BikeStationSearchAdapter extends ArrayAdapter<Line> {
    /**
     * Refers to the holder of the row currently being bound; findView and setText rely on getView
     * having set it first.
     */
    private ViewHolder holder;
    private String language;
    private DecimalFormat df;

    static class ViewHolder {
        private TextView tv_station, tv_distance, tv_rentNumber, tv_returnNumber;
    }

    public BikeStationSearchAdapter(Context context, ArrayList<Line> list) {
        super(context, R.layout.adapter_bicycle_station_search, list);
        language = DataManager.getInstance().getSP().getLanguage();
        // Locale.ROOT keeps the decimal separator a dot, so the text produced by df parses back
        // with Float.valueOf in setDistanceFormat.
        df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_bicycle_station_search, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        findView(convertView);
        setText(position);
        return convertView;
    }

    private void findView(View convertView){
        holder.tv_station = convertView.findViewById(R.id.tv_station);
        holder.tv_distance = convertView.findViewById(R.id.tv_distance);
        holder.tv_rentNumber = convertView.findViewById(R.id.tv_rentNumber);
        holder.tv_returnNumber = convertView.findViewById(R.id.tv_returnNumber);
    }

    private void setText(int position){
        // Any language string containing zh shows the Chinese name; otherwise the English name is
        // used unless it is null or empty, in which case the Chinese name is the fallback.
        if (language.contains("zh")){
            holder.tv_station.setText(getItem(position).name.Zh_tw);
        }else {
            if (getItem(position).name.En != null && getItem(position).name.En.length() > 0){
                holder.tv_station.setText(getItem(position).name.En);
            }else {
                holder.tv_station.setText(getItem(position).name.Zh_tw);
            }
        }
        holder.tv_distance.setText(getContext().getString(R.string.distance) + "：" + setDistanceFormat(getItem(position).distance));
        holder.tv_rentNumber.setText((getItem(position).availableRent + ""));
        holder.tv_returnNumber.setText((getItem(position).availableReturn + ""));
    }

    private String setDistanceFormat(double distanceNumber){
        String result;
        // Below one kilometre the distance is shown in whole metres
        if (distanceNumber < 1.0) {
            // The cast truncates rather than rounds, so 0.4567 km becomes 456 metres.
            result = getContext().getString(R.string.unit_meter2, ((int) (distanceNumber * 1000)));
        } else {
            // df keeps at most one decimal and drops a trailing zero, so 2.36 gives 2.4 and 12.0
            // gives 12; that text is parsed back to a Float for the string resource.
            result = getContext().getString(R.string.unit_km_with_space, Float.valueOf(df.format(distanceNumber)));
        }
        return result;
    }
}

/*
 * Lists metro lines as single text rows, each drawn in its line colour and named in Chinese or
 * English according to the language read at construction. getView inflates or reuses the row,
 * findView stores its one TextView in the shared holder field, and setText fills that view for the
 * position.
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

import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportMRTRouteSearchAdapter extends ArrayAdapter<StationMetroRes.Line> {

    private ViewHolder holder;
    private ArrayList<StationMetroRes.Line> line;
    private String language;

    public TransportMRTRouteSearchAdapter(Context context,
                                       ArrayList<StationMetroRes.Line> line) {

        super(context, R.layout.route_search_list_layout, line);
        this.line=line;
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
            rowView = inflater.inflate(R.layout.route_search_list_layout, parent, false);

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
        holder.text=view.findViewById(R.id.text);

    }

    private void setText(int position) {
        // lineColor must be a string Color.parseColor accepts, such as "#RRGGBB"; any other value
        // makes it throw IllegalArgumentException.
        holder.text.setTextColor(Color.parseColor(line.get(position).lineColor));
        // A language value containing "zh" picks the Zh_tw name; every other value picks En.
        holder.text.setText(language.contains("zh")?line.get(position).lineName.Zh_tw:line.get(position).lineName.En);
    }

    static class ViewHolder {

        private TextView text;

    }

}

/*
 * Lists station search results in a dialog using item_layout3 rows, each with a name line and an
 * address line. getView stores the current row's ViewHolder in a field, findView fills it from the
 * row, and setText writes the station at that position. A Station whose name is null is shown as
 * the no_results message with the address line hidden.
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

public class RailStationSearchDialogAdapter extends ArrayAdapter<Station>
{
    public RailStationSearchDialogAdapter(Context context, ArrayList<Station> _stations)
    {
        super(context, R.layout.item_layout3, _stations);
    }

    /**
     * Initialized once per adapter, right after the superclass constructor runs, so DataManager's
     * settings must be readable when the adapter is created.
     */
    private String language = DataManager.getInstance().getSP().getLanguage();

    /**
     * Points at the row being bound; getView sets it before findView and setText use it.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_layout3, parent, false);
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
        TextView tv_name;
        TextView tv_address;
    }

    private void findView(View convertView)
    {
        holder.tv_name = (TextView) convertView.findViewById(R.id.name_text);
        holder.tv_address = (TextView) convertView.findViewById(R.id.direction_text);
    }

    private void setText(int position)
    {
        if (this.getItem(position).name == null)
        {
            holder.tv_name.setText(getContext().getString(R.string.no_results));
            // Visibility is set in both branches because rows are recycled; a row that once showed
            // no_results would otherwise keep its address hidden.
            holder.tv_address.setVisibility(View.GONE);
        }
        else
        {
            // Any language containing "zh" shows Zh_tw. Otherwise En is shown, or Zh_tw when En is
            // null or empty.
            if (language.contains("zh"))
                holder.tv_name.setText(this.getItem(position).name.Zh_tw);
            else
            {
                if (this.getItem(position).name.En != null && this.getItem(position).name.En.length() > 0)
                    holder.tv_name.setText(this.getItem(position).name.En);
                else
                    holder.tv_name.setText(this.getItem(position).name.Zh_tw);
            }
            holder.tv_address.setText(this.getItem(position).address);
            holder.tv_address.setVisibility(View.VISIBLE);
        }
    }
}

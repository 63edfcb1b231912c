/*
 * Shows a list of type strings, each row a single TextView inflated from the cue_place_type_list
 * layout. getView reuses a recycled row when one is passed in, keeps its ViewHolder in the row's
 * tag, and then sets the TextView's text to the string at that position.
 */
package com.RenreTia.Ride.Adapter.FirendCue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class CuePlaceTypeListAdapter extends ArrayAdapter<String> {
    /**
     * Assigned at the start of every getView call and read by findView and setText, so those
     * helpers always act on the row being bound.
     */
    private ViewHolder holder;

    public CuePlaceTypeListAdapter(Context context, ArrayList<String> type) {
        super(context, R.layout.cue_place_type_list, type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_type_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        setText(position);

        return convertView;
    }

    private void findView(View v) {
        holder.tv_type = v.findViewById(R.id.tv_type);
    }

    private void setText(int position) {
        holder.tv_type.setText(getItem(position));
    }

    static class ViewHolder {
        TextView tv_type;
    }
}

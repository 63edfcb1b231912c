/*
 * Shows a list of category-type strings, one row per string, each row being a single TextView
 * inflated from the cue_place_category_type_list layout. getView reuses a recycled row when one is
 * passed in and keeps the row's ViewHolder in its tag. It then points the holder at the row's
 * TextView and sets that view's text to the string at the row's position.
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

public class CuePlaceCategoryTypeListAdapter extends ArrayAdapter<String> {
    /**
     * getView sets this on every call before findView and setText read it, so those helpers only
     * ever act on the row currently being bound.
     */
    private ViewHolder holder;

    public CuePlaceCategoryTypeListAdapter(Context context, ArrayList<String> type) {
        super(context, R.layout.cue_place_category_type_list, type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.cue_place_category_type_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        setText(position);

        return convertView;
    }

    private void findView(View v) {
        holder.tv_category = v.findViewById(R.id.tv_category);
    }

    private void setText(int position) {
        holder.tv_category.setText(getItem(position));
    }

    static class ViewHolder {
        TextView tv_category;
    }
}

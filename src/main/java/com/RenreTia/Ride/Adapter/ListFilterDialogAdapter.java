/*
 * Shows each string of a filter array as a text row. Every getView inflates a fresh row and stores
 * its text view in the shared field, which ShowFilter then writes through, so the two calls must
 * stay in this order.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/***
 * 篩選 - 列表 Adapter
 */
public class ListFilterDialogAdapter extends ArrayAdapter<String> {
    private final String[] values;
    private TextView filter_text;

    public ListFilterDialogAdapter(Context context, String[] valuesProperty) {
        super(context, R.layout.item_textview, valuesProperty);
        values = valuesProperty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_textview, parent, false);
        ComponentInit(rowView);
        ShowFilter(position);
        return rowView;
    }

    private void ComponentInit(View convertView) {
        filter_text = convertView.findViewById(R.id.filter_text);
    }

    private void ShowFilter(int position) {
        // Reads the array kept by the constructor, so position must be below its length.
        filter_text.setText(values[position]);
    }
}

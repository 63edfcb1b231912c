/*
 * Shows a string array as a dialog list, painting the row whose index equals pos red and every
 * other row in one fixed color. getView reuses convertView through a ViewHolder tag and stores
 * that holder in a shared field, which setText then reads, so the view lookup must come first.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.R;

/***
 * 對話框 - 列表 Adapter
 */
public class ListDialogAdapter extends ArrayAdapter<String> {
    //自訂ViewHolder
    static class ViewHolder {
        private TextView filter_text;
    }

    private ViewHolder holder;
    //文字色彩 -1:無 other:position
    private int pos = -1;

    public ListDialogAdapter(Context context, String[] valuesProperty) {
        super(context, R.layout.item_textview, valuesProperty);
    }

    public ListDialogAdapter(Context context, String[] valuesProperty,int p) {
        super(context, R.layout.item_textview, valuesProperty);
        pos = p;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_textview, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Looked up on every bind, even for recycled rows, before setText reads it.
        holder.filter_text = convertView.findViewById(R.id.filter_text);
        //文字
        setText(position);

        return convertView;
    }

    //文字
    private void setText(int position) {
        holder.filter_text.setText(getItem(position));
        // Both branches set a color, so a recycled row that was red is reset when it shows another
        // position.
        if(pos != -1 && pos == position){
            holder.filter_text.setTextColor(Color.RED);
        }else{
            String color = "#FF467894";
            holder.filter_text.setTextColor(Color.parseColor(color));
        }
    }
}

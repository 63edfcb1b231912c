/*
 * Binds a list of strings to rows of the dialog-center layout, one string per row in its text
 * view. getView reuses a recycled row and its tagged ViewHolder or inflates a new row, then stores
 * that holder in the shared field. findView and setText then write through that field, so they
 * must run after it is set for the current row.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportDialogCenterAdapter extends ArrayAdapter<String> {

    /**
     * Reference kept from the constructor; setText indexes it by the row position.
     */
    private ArrayList<String> items;

    /**
     * Holder of the row being bound right now. It is reassigned on every getView call, so it only
     * points at the right row during that call.
     */
    private ViewHolder holder;

    public TransportDialogCenterAdapter(@NonNull Context context, @NonNull ArrayList<String> objects) {
        super(context, R.layout.transport_dialog_center_layout, objects);
        this.items = objects;
    }


    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false applies the list's layout params without
            // adding the row; the list attaches it itself.
            convertView = layoutInflater.inflate(R.layout.transport_dialog_center_layout, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        setText(position);
        return convertView;
    }

    private void findView(View view) {
        holder.text = (TextView) view.findViewById(R.id.text);
    }

    private void setText(int position) {
        holder.text.setText(items.get(position));
    }

    static class ViewHolder {
        private TextView text;
    }
}

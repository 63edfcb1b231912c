/*
 * Lists the remark options of one RemarkClass in a dialog, one remark_order_dialog_list row per
 * remark. Each getView call inflates a new row, stores its views in adapter fields, sets the
 * remark text, and shows a radio or check mark on selected entries, depending on the class's
 * choice value.
 */
package com.RenreTia.Ride.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderRemark.OrderRemarkRes;
import com.RenreTia.Ride.R;

public class ListRemarkOrderDialogAdapter extends BaseAdapter {
    private final OrderRemarkRes.RemarkClass value;
    private TextView filter_text;
    /**
     * These hold the views of the row most recently built; ComponentInit must set them before
     * ShowText and ShowImage use them.
     */
    private ImageView check, radio;

    public ListRemarkOrderDialogAdapter(OrderRemarkRes.RemarkClass value) {
        this.value = value;
    }

    @Override
    public int getCount() {
        return value.remark.length;
    }

    @Override
    public Object getItem(int i) {
        return value.remark[i];
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell the rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater listView = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no row is ever
        // reused.
        View container = listView.inflate(R.layout.remark_order_dialog_list, parent, false);

        ComponentInit(container);
        ShowText(position);
        ShowImage(position);

        return container;
    }

    private void ComponentInit(View container) {
        filter_text = container.findViewById(R.id.filter_text);
        check = container.findViewById(R.id.check);
        radio = container.findViewById(R.id.radio);
    }

    private void ShowText(int pos) {
        filter_text.setText(value.remark[pos].content);
    }

    /**
     * Both markers are hidden first. A selected remark then shows the radio when choice is 1 and
     * the check when choice is 2; any other choice leaves both hidden.
     */
    private void ShowImage(int pos) {
        check.setVisibility(View.GONE);
        radio.setVisibility(View.GONE);
        if (value.remark[pos].select) {
            if (value.choice == 1)
                radio.setVisibility(View.VISIBLE);
            else if (value.choice == 2)
                check.setVisibility(View.VISIBLE);
        }
    }


}

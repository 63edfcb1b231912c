/*
 * Shows saved routes in a dialog list, each row with start and end addresses, a selection mark and
 * a delete button. Address text uses the English form when the stored language lacks "zh" and an
 * English address exists, and falls back to the native form otherwise. Tapping a row clears every
 * entry's check flag and sets only that row's, so at most one entry is selected. Delete taps are
 * passed out through a static listener shared by all instances, which must be registered with
 * setAdaperListener before any delete tap.
 */
package com.RenreTia.Ride.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList.OrderPostHistoryRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class ListOrderPostHistoryDialogAdapter extends ArrayAdapter<OrderPostHistoryRes.Result> {

    private ArrayList<OrderPostHistoryRes.Result> historyList;
    private String language;
    private ViewHolder holder;

    /**
     * Static, so the last listener registered serves every instance of this adapter.
     */
    private static AdapterListener adapterListener;

    public interface AdapterListener {
        void AdapterReturn(int position);
    }

    public static void setAdaperListener(AdapterListener adapterListener1) {
        adapterListener = adapterListener1;
    }

    public ListOrderPostHistoryDialogAdapter(Context context, ArrayList<OrderPostHistoryRes.Result> historyList) {
        super(context, R.layout.order_post_history_dialog_list, historyList);
        this.historyList = historyList;
        // The language is read once here, so a later change to the stored language shows only in
        // adapters built afterwards.
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.order_post_history_dialog_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ComponentInit(convertView);

        ShowRoute(position);
        ShowCheck(position);

        //刪除路線
        holder.delete.setOnClickListener(view -> adapterListener.AdapterReturn(position));

        //選取此筆
        holder.checkLayout.setOnClickListener(view -> {
            // Clearing every flag before setting the tapped one keeps selection to a single entry,
            // and notifyDataSetChanged redraws all check marks.
            for (int i = 0; i < historyList.size(); i++)
                historyList.get(i).check = false;
            historyList.get(position).check = true;
            notifyDataSetChanged();
        });
        return convertView;
    }


    private void ComponentInit(View convertView) {
        holder.location_start = (TextView) convertView.findViewById(R.id.location_start);
        holder.location_end = (TextView) convertView.findViewById(R.id.location_end);
        holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.checkLayout);
        holder.delete = (LinearLayout) convertView.findViewById(R.id.delete);
        holder.check = (ImageView) convertView.findViewById(R.id.check);
    }

    @SuppressLint("SetTextI18n")
    private void ShowRoute(int position) {
        //起始
        if (language.contains("zh")) {
            holder.location_start.setText(historyList.get(position).route.start.address);
        } else {
            if (historyList.get(position).route.start.address_En != null && historyList.get(position).route.start.address_En.length() > 0) {
                holder.location_start.setText(historyList.get(position).route.start.address_En);
            } else {
                holder.location_start.setText(historyList.get(position).route.start.address);
            }
        }
        //結束
        if (historyList.get(position).route.end.address.equals("")) {
            holder.location_end.setText(getContext().getString(R.string.info_after_get_on));
        } else {
            if (language.contains("zh")) {
                holder.location_end.setText(historyList.get(position).route.end.address);
            } else {
                if (historyList.get(position).route.end.address_En != null && historyList.get(position).route.end.address_En.length() > 0) {
                    holder.location_end.setText(historyList.get(position).route.end.address_En);
                } else {
                    holder.location_end.setText(historyList.get(position).route.end.address);
                }
            }
        }
    }

    private void ShowCheck(int position) {
        // The check image shows selection through its enabled state; both branches set it, so a
        // recycled row never keeps the previous row's mark.
        if (!historyList.get(position).check) {
            holder.check.setEnabled(false);
        } else {
            holder.check.setEnabled(true);
        }
    }

    //DataHolder
    static class ViewHolder {
        public TextView location_start, location_end;
        public ImageView check;
        public LinearLayout checkLayout, delete;
    }
}

/*
 * Lists saved start-to-end route records, each row with a single-selection check mark and a delete
 * button. getView inflates or reuses a row and looks its views up into the shared holder.
 * showCheck, setText and setListen then bind the item at that position. The check flag lives on
 * the list items themselves, so the selection survives redraws and is visible to whoever owns the
 * list. Deleting is handed to a static listener; the adapter does not remove anything from the
 * list itself.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportRouteRecordAdapter extends ArrayAdapter<RouteRecordRes.Result> {
    private ViewHolder holder;
    /**
     * Same list given to the super constructor, kept so that items are read and their check flags
     * changed directly.
     */
    private ArrayList<RouteRecordRes.Result> list;
    private String language;
    /**
     * Static, so it is shared by every instance and the last call to setAdaperListener wins; it
     * has to be set before a delete button is tapped.
     */
    private static AdapterListener adapterListener;

    static class ViewHolder {
        LinearLayout ll_select, ll_delete;
        ImageView img_check;
        TextView tv_startAddress, tv_endAddress;
    }

    public static void setAdaperListener(AdapterListener listener){
        adapterListener = listener;
    }

    public interface AdapterListener{
        void AdapterReturn(int position);
    }

    public TransportRouteRecordAdapter(Context context, ArrayList<RouteRecordRes.Result> list) {
        super(context, R.layout.order_post_history_dialog_list, list);
        this.list = list;
        language = DataManager.getInstance().getSP().getLanguage();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.order_post_history_dialog_list, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        findView(convertView);
        showCheck(position);
        setText(position);
        setListen(position);
        return convertView;
    }

    private void findView(View convertView){
        holder.ll_select = convertView.findViewById(R.id.checkLayout);
        holder.ll_delete = convertView.findViewById(R.id.delete);
        holder.img_check = convertView.findViewById(R.id.check);
        holder.tv_startAddress = convertView.findViewById(R.id.location_start);
        holder.tv_endAddress = convertView.findViewById(R.id.location_end);
    }

    private void showCheck(int position){
        // Selection is shown through the enabled state of the check image, not its visibility.
        if (!list.get(position).check){
            holder.img_check.setEnabled(false);
        }else {
            holder.img_check.setEnabled(true);
        }
    }

    private void setText(int position){
        if (language.contains("zh")){
            holder.tv_startAddress.setText(list.get(position).startPoint.address);
            holder.tv_endAddress.setText(list.get(position).endPoint.address);
        }else {
            // Outside Chinese, each address falls back to the Chinese one separately whenever its
            // English text is null or empty.
            if (list.get(position).startPoint.address_En != null && list.get(position).startPoint.address_En.length() > 0){
                holder.tv_startAddress.setText(list.get(position).startPoint.address_En);
            }else {
                holder.tv_startAddress.setText(list.get(position).startPoint.address);
            }
            if (list.get(position).endPoint.address_En != null && list.get(position).endPoint.address_En.length() > 0){
                holder.tv_endAddress.setText(list.get(position).endPoint.address_En);
            }else {
                holder.tv_endAddress.setText(list.get(position).endPoint.address);
            }
        }
    }

    private void setListen(int position){
        // Tapping select clears the flag on every item and sets it on this one, so at most one
        // item is checked; notifyDataSetChanged then redraws the rows so showCheck reflects the
        // new selection.
        holder.ll_select.setOnClickListener(v -> {
            for (int i=0; i<list.size(); i++){
                list.get(i).check = false;
            }
            list.get(position).check = true;
            notifyDataSetChanged();
        });
        holder.ll_delete.setOnClickListener(v -> {
            // Only the position is reported; the adapter changes nothing here, leaving removal and
            // refresh to the listener.
            adapterListener.AdapterReturn(position);
        });
    }
}

/*
 * Shows an expandable list whose groups are EstimatedTime headers showing their city, and whose
 * children are Line station rows. Each child row shows a name, a distance and, for type 2, rent
 * and return counts. Groups come from listHeader by position, and children come from LineChild
 * keyed by that same group position. Station names follow the stored language setting, using
 * Chinese when it contains zh and otherwise English with a Chinese fallback. Distances below one
 * are shown in meters and the rest in kilometers.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.EstimatedTime;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.List;

public class TransportLoveStationAdapter extends BaseExpandableListAdapter {

    private final Context context;

    private List<EstimatedTime> listHeader; // header titles
    /**
     * Child lists keyed by group position, not by any id.
     */
    private SparseArray<List<Line>> LineChild;

    /**
     * Only the value 2 is checked; it shows and fills the rent and return counts on every child
     * row.
     */
    private int type;

    public TransportLoveStationAdapter(Context context, List<EstimatedTime> listHeader, SparseArray<List<Line>> LineChild, int type) {
        this.context = context;
        this.type = type;
        this.listHeader = listHeader;
        this.LineChild = LineChild;
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group index with no key in LineChild yields null here and throws, so every group
        // position needs a list, even an empty one.
        return this.LineChild.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.LineChild.get(groupPosition).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions that shift when the data changes, so the list is told not to rely on
     * them.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the XML root's layout width and height are not applied; the list
            // gives the header default params.
            convertView = infalInflater.inflate(R.layout.title_layout, null);
        }
        TextView title_tv = (TextView) convertView.findViewById(R.id.title_text);
        title_tv.setText(((EstimatedTime)getGroup(groupPosition)).city);

        ImageView arrow_iv = (ImageView) convertView.findViewById(R.id.arrow);
        // The icon is set on every bind because a recycled header still carries the icon of its
        // previous state.
        if (isExpanded) arrow_iv.setImageResource(R.drawable.transport_close_icon);
        else arrow_iv.setImageResource(R.drawable.transport_open_icon);

        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_layout, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again on each bind, even for a reused holder, so the holder saves
        // the allocation but not the lookups.
        holder.tv_stop = (TextView) convertView.findViewById(R.id.tv_stop);
        holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);

        holder.tv_rent = (TextView) convertView.findViewById(R.id.tv_rent);
        holder.tv_space = (TextView) convertView.findViewById(R.id.tv_space);

        holder.ll_rentNumber = (LinearLayout) convertView.findViewById(R.id.ll_rentNumber);
        holder.ll_spaceNumber = (LinearLayout) convertView.findViewById(R.id.ll_spaceNumber);

        // type is fixed for the adapter, so either every child shows the count panels or none of
        // them touches them here.
        if (type == 2){
            holder.ll_rentNumber.setVisibility(View.VISIBLE);
            holder.ll_spaceNumber.setVisibility(View.VISIBLE);
            // Concatenating with an empty string makes the count a String, so the text overload of
            // setText is used.
            holder.tv_rent.setText(""+ ((Line)getChild(groupPosition, childPosition)).availableRent);
            holder.tv_space.setText(""+ ((Line)getChild(groupPosition, childPosition)).availableReturn);
        }

        // A setting such as zh-TW always shows the Chinese name; any other setting shows English
        // unless it is null or empty, then Chinese.
        if (DataManager.getInstance().getSP().getLanguage().contains("zh")) {
            holder.tv_stop.setText(((Line)getChild(groupPosition, childPosition)).name.Zh_tw);
        } else {
            if (((Line)getChild(groupPosition, childPosition)).name.En != null && ((Line)getChild(groupPosition, childPosition)).name.En.length() > 0 ) {
                holder.tv_stop.setText(((Line)getChild(groupPosition, childPosition)).name.En);
            } else {
                holder.tv_stop.setText(((Line)getChild(groupPosition, childPosition)).name.Zh_tw);
            }
        }

        // -1 marks a distance that could not be computed, so the unable-to-get-position message
        // replaces the number.
        if (((Line)getChild(groupPosition, childPosition)).distance == -1){
            holder.tv_distance.setText(holder.tv_distance.getContext().getString(R.string.unable_get_position));
        } else {
            holder.tv_distance.setText(setDistanceFormat(holder.tv_distance, ((Line)getChild(groupPosition, childPosition)).distance));
        }

        return convertView;
    }

    /**
     * distance is treated as kilometers. For example, 0.4567 becomes round(456.7) = 457 in the
     * meter string, and 1.25 is passed as 1.25f to the kilometer string.
     */
    private String setDistanceFormat(TextView tv, double distance) {
        String result;
        if (distance < 1) {
            result = tv.getContext().getString(R.string.unit_distance_m, (int) Math.round(distance*1000));
        } else {
            result = tv.getContext().getString(R.string.unit_distance_km, (float) (distance));
        }
        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row responds to clicks.
        return true;
    }

    static class ViewHolder {
        TextView tv_stop;
        TextView tv_distance;

        TextView tv_rent;
        TextView tv_space;

        LinearLayout ll_rentNumber;
        LinearLayout ll_spaceNumber;
    }
}

/*
 * Feeds an ExpandableListView of route search results grouped by city. Each group is an Integer
 * from listHeader that serves twice: as the key into routeChild for that group's routes, and as
 * the index into the PTXArray city-name arrays for the header text. Headers hide their arrow and
 * expand their own group whenever they are drawn, so every drawn group is shown open. Child rows
 * show the route name, in the language read from DataManager at construction, and the route
 * description.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.RouteBus.Route;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.List;

public class BusRouteSearchAdapter extends BaseExpandableListAdapter {

    /**
     * Integer keys in display order. Each key must have a list in routeChild, because
     * SparseArray.get returns null for a missing key and the count and child lookups would then
     * throw.
     */
    private List<Integer> listHeader;
    private SparseArray<List<Route>> routeChild;
    private String language;


    public BusRouteSearchAdapter(List<Integer> listHeader, SparseArray<List<Route>> routeChild ) {
        this.listHeader = listHeader;
        this.routeChild = routeChild;
        language = DataManager.getInstance().getLanguage();
    }


    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.routeChild.get(listHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.routeChild.get(listHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // These ids are unique only within a group; hasStableIds returns false, so the list does
        // not rely on them across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.title_layout, null);
        }

        TextView title = view.findViewById(R.id.title_text);

        // The group value is cast back to int and used as an array index, so it must be within the
        // bounds of both City_Zh_tw and City_Text_En.
        if (language.contains("zh")){
            title.setText(PTXArray.City_Zh_tw[(int) this.getGroup(groupPosition)]);
        }else {
            title.setText(PTXArray.City_Text_En[(int) this.getGroup(groupPosition)]);
        }

        ImageView arrow = view.findViewById(R.id.arrow);
        arrow.setVisibility(View.GONE);

        ((ExpandableListView) parent).expandGroup(groupPosition);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        final BusRouteSearchAdapter.ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new BusRouteSearchAdapter.ViewHolder();
            view = inflater.inflate(R.layout.item_layout3, parent, false);
            view.setTag(holder);
        } else {
            holder = (BusRouteSearchAdapter.ViewHolder) view.getTag();
        }

        // Views are looked up again on every bind, even when the holder came from a recycled row.
        holder.name_text = view.findViewById(R.id.name_text);
        holder.direction_text = view.findViewById(R.id.direction_text);

        if (language.contains("zh")){
            holder.name_text.setText(((Route) getChild(groupPosition,childPosition)).name.Zh_tw);
        }else {
            holder.name_text.setText(((Route) getChild(groupPosition,childPosition)).name.En);
        }

        // An empty description shows the not_available_yet string instead of a blank line. The
        // description must be non-null for equals to be called.
        if (((Route) getChild(groupPosition,childPosition)).description.equals("")){
            holder.direction_text.setText(holder.direction_text.getContext().getString(R.string.not_available_yet));
        }else {
            holder.direction_text.setText( ((Route) getChild(groupPosition,childPosition)).description);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ViewHolder {
        TextView name_text;
        TextView direction_text;
    }
}

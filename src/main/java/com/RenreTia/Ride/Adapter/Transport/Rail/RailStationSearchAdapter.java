/*
 * Feeds an ExpandableListView with station search results grouped by rail system. listHeader holds
 * the group keys in display order and stationChild maps each key to its stations, so group and
 * child lookups both go through listHeader first. getGroupView titles each group from
 * isNearestTitle and the group's key, then expands the group while drawing it. getChildView shows
 * the station name in the stored language and the station's address. setHeaderTitleType switches
 * the titles for groups drawn after the call.
 */
package com.RenreTia.Ride.Adapter.Transport.Rail;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationTrain.Station;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.List;

public class RailStationSearchAdapter extends BaseExpandableListAdapter
{
    private List<Integer> listHeader;
    /**
     * Every key in listHeader must have a list here; if a key is missing, get returns null and the
     * count or child lookup throws NullPointerException.
     */
    private SparseArray<List<Station>> stationChild;
    private Boolean isNearestTitle = true;
    private String language;
    private ExpandableListView expandableListView;

    public RailStationSearchAdapter(List<Integer> listHeader, SparseArray<List<Station>> _stationChild)
    {
        this.listHeader = listHeader;
        this.stationChild = _stationChild;
        // If reading the stored language throws, the "zh" default makes names show in Chinese.
        try
        {
            language = DataManager.getInstance().getSP().getLanguage();
        }
        catch (Exception ex)
        {
            language = "zh";
        }
    }

    //false = is search title, true = is nearest title
    public void setHeaderTitleType(boolean _isNearest)
    {
        this.isNearestTitle = _isNearest;
    }

    @Override
    public int getGroupCount()
    {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Example: with listHeader [3, 1], group 1 counts the list stored under key 1.
        return this.stationChild.get(this.listHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.stationChild.get(this.listHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions and hasStableIds returns false, so an id does not follow a
        // station when the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.title_layout, null);
        }
        TextView listTitle = (TextView) convertView.findViewById(R.id.title_text);

        if (isNearestTitle)
        {
            // Key 3 selects the Taiwan railway strings and any other key the high speed rail
            // strings, while isNearestTitle picks the nearest variant over the search_result
            // variant. Example: isNearestTitle false with key 3 shows
            // search_result_taiwan_railway.
            if ((Integer) getGroup(groupPosition) == 3)
                listTitle.setText(listTitle.getContext().getString(R.string.nearest_taiwan_railway));
            else
                listTitle.setText(listTitle.getContext().getString(R.string.nearest_high_speed_rail));
        }
        else
        {
            if ((Integer) getGroup(groupPosition) == 3)
                listTitle.setText(listTitle.getContext().getString(R.string.search_result_taiwan_railway));
            else
                listTitle.setText(listTitle.getContext().getString(R.string.search_result_high_speed_rail));
        }

        View arrow = convertView.findViewById(R.id.arrow);
        // The arrow is hidden because every group is expanded as soon as it is drawn, so it cannot
        // be collapsed by tapping.
        arrow.setVisibility(View.GONE);

        // parent is cast to ExpandableListView, so this adapter works only when attached to one;
        // the reference is overwritten on each group draw.
        expandableListView = ((ExpandableListView) parent);
        expandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_layout3, parent, false);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Looked up on every bind, so the tagged holder is refreshed for recycled rows too.
        holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
        holder.direction_text = (TextView) convertView.findViewById(R.id.direction_text);
        // Any language containing "zh" shows Zh_tw; other languages use En unless it is null or
        // empty, then Zh_tw.
        if (language.contains("zh"))
            holder.name_text.setText(((Station) getChild(groupPosition, childPosition)).name.Zh_tw);
        else
        {
            if (((Station) getChild(groupPosition, childPosition)).name.En != null && ((Station) getChild(groupPosition, childPosition)).name.En.length() > 0)
                holder.name_text.setText(((Station) getChild(groupPosition, childPosition)).name.En);
            else
                holder.name_text.setText(((Station) getChild(groupPosition, childPosition)).name.Zh_tw);
        }
        // address must be non-null here; an empty address shows not_available_yet in its place.
        if (((Station) getChild(groupPosition, childPosition)).address.equals(""))
            holder.direction_text.setText(holder.direction_text.getContext().getString(R.string.not_available_yet));
        else
            holder.direction_text.setText(((Station) getChild(groupPosition, childPosition)).address);

        return convertView;
    }

    static class ViewHolder
    {
        TextView name_text;
        TextView direction_text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every station row is selectable, so child clicks reach the list's listeners.
        return true;
    }
}

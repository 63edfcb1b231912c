/*
 * Feeds an ExpandableListView of favourite bus stops. Each group is an EstimatedTime shown by its
 * city, and its children are Line entries looked up in LineChild by the group's position, so the
 * SparseArray keys must match listHeader indices 0, 1, 2 and so on. A child row shows the stop
 * name, the line name, a direction text and an arrival badge. A group time of -2 overrides every
 * child badge with not_available_yet; otherwise the badge follows the child's stopStatus and
 * arrival seconds. The display language is read once from shared settings at construction.
 */
package com.RenreTia.Ride.Adapter.Transport.Bus;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.EstimatedTime;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.List;

public class TransportBusLoveStationAdapter extends BaseExpandableListAdapter {

    private List<EstimatedTime> listHeader;
    /**
     * Keyed by group position, not by any id. A position with no entry makes SparseArray.get
     * return null, and the count and child lookups then throw.
     */
    private SparseArray<List<Line>> LineChild;
    private String language;



    public TransportBusLoveStationAdapter(List<EstimatedTime> listHeader, SparseArray<List<Line>> lineChild ) {
        this.listHeader = listHeader;
        this.LineChild = lineChild;
        language = DataManager.getInstance().getSP().getLanguage();
    }


    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.LineChild.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.LineChild.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; because hasStableIds returns false, the list does not
        // depend on them.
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
            // Inflated with a null parent, so layout parameters on the root of title_layout2 are
            // not applied.
            view = inflater.inflate(R.layout.title_layout2, null);
        }

        TextView title = (TextView) view.findViewById(R.id.title_text);

        title.setText(  ((EstimatedTime)this.getGroup(groupPosition)).city );

        TextView title2 = view.findViewById(R.id.title_text2);
        // The second header line is always the fixed bus_stop string, whatever the group.
        title2.setText(title2.getContext().getString(R.string.bus_stop));

        ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

        // The arrow swaps between the close and open icons to mirror the group's expanded state.
        // It is set on each redraw because header views are recycled.
        if (isExpanded) {
            arrow.setImageResource(R.drawable.transport_close_icon);
        } else {
            arrow.setImageResource(R.drawable.transport_open_icon);
        }

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        final TransportBusLoveStationAdapter.ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new TransportBusLoveStationAdapter.ViewHolder();
            view = inflater.inflate(R.layout.item_layout2, parent, false);
            view.setTag(holder);
        } else {
            holder = (TransportBusLoveStationAdapter.ViewHolder) view.getTag();
        }

        // Views are found again on every bind, even for a recycled row whose holder already has
        // them.
        holder.line_text = view.findViewById(R.id.line_text);
        holder.direction_text = view.findViewById(R.id.direction_text);
        holder.stop_text = view.findViewById(R.id.stop_text);
        holder.time_text = view.findViewById(R.id.time_text);


        if (language.contains("zh")){
            holder.stop_text.setText(((Line) getChild(groupPosition,childPosition)).name.Zh_tw);
        }else {
            holder.stop_text.setText(((Line) getChild(groupPosition,childPosition)).name.En);
        }

        // A group-level time of -2 takes priority: every child in that group shows the gray
        // not_available_yet badge, whatever its own stopStatus.
        if ((((EstimatedTime)getGroup(groupPosition)).time==-2)){
            holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
            holder.time_text.setText(holder.time_text.getContext().getString(R.string.not_available_yet));
        }else {
            // Statuses 0 to 4 each map to a gray badge with a fixed message. Any other value
            // reaches default and uses estimatedTimeOfArrival.
            switch (((Line) getChild(groupPosition,childPosition)).stopStatus) {
                case 0:
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.not_available_yet));
                    break;
                case 1:
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.not_start_yet));
                    break;
                case 2:
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.not_stop_traffic_control));
                    break;
                case 3:
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.last_bus_passed));
                    break;
                case 4:
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_gray);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.not_operating_today));
                    break;
                default:
                    // From 3600 seconds up, the badge shows hours and minutes on blue; for
                    // example, 7380 gives 7380/3600 = 2 hours and 7380/60 % 60 = 3 minutes. The
                    // break skips the remaining checks.
                    if ( ((Line) getChild(groupPosition,childPosition)).estimatedTimeOfArrival>= 3600 ) {
                        holder.time_text.setBackgroundResource(R.drawable.rectangle_blue);
                        holder.time_text.setText(holder.time_text.getContext().getString(R.string.unit_hour_min, ((Line) getChild(groupPosition, childPosition)).estimatedTimeOfArrival / 3600, ((Line) getChild(groupPosition, childPosition)).estimatedTimeOfArrival / 60 % 60));
                        break;
                    }
                    // At 30 seconds or below, negative values included, the red coming_soon badge
                    // is shown.
                    if ( ((Line) getChild(groupPosition,childPosition)).estimatedTimeOfArrival<= 30 ) {
                        holder.time_text.setBackgroundResource(R.drawable.rectangle_red);
                        holder.time_text.setText(holder.time_text.getContext().getString(R.string.coming_soon));
                        break;
                    }

                    // Remaining values, from 31 to 3599, show minutes and seconds on green; for
                    // example, 95 gives 1 minute 35 seconds.
                    holder.time_text.setBackgroundResource(R.drawable.rectangle_green2);
                    holder.time_text.setText(holder.time_text.getContext().getString(R.string.unit_min_sec, ((Line) getChild(groupPosition,childPosition)).estimatedTimeOfArrival/60,((Line) getChild(groupPosition,childPosition)).estimatedTimeOfArrival%60));
                    break;

            }
        }


        // Built by appending the line's lineColor value to the localized to string. The span
        // shrinks only the first character to 80% size, so the to string must be at least one
        // character long or setSpan throws.
        String direction = holder.direction_text.getContext().getString(R.string.to) + ((Line) getChild(groupPosition,childPosition)).lineColor;
        SpannableString spannableString = new SpannableString( direction );
        spannableString.setSpan(new RelativeSizeSpan(0.8f),0,1,0);
        holder.direction_text.setText( spannableString );


        // Unlike the stop name above, the line name comes from lineName, and the English value is
        // used even when empty, with no fallback.
        if (language.contains("zh")){
            holder.line_text.setText( ((Line) getChild(groupPosition,childPosition)).lineName.Zh_tw );
        }else {
            holder.line_text.setText( ((Line) getChild(groupPosition,childPosition)).lineName.En );
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ViewHolder {
        TextView stop_text;
        TextView line_text;
        TextView time_text;
        TextView direction_text;

    }
}

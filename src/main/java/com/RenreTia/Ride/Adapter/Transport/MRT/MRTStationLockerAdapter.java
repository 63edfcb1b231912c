/*
 * Fills each row of a locker list from a StationMetroInfoRes.Locker with its location, size and
 * type label, fee, total count and availability. getView inflates or recycles a row and keeps its
 * holder in the shared holder field. It calls findView before setText, which writes every text
 * view with a leading space.
 */
package com.RenreTia.Ride.Adapter.Transport.MRT;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class MRTStationLockerAdapter extends ArrayAdapter<StationMetroInfoRes.Locker> {
    /**
     * getView assigns this before findView and setText read it.
     */
    private ViewHolder holder;
    private ArrayList<StationMetroInfoRes.Locker> lockers;
    private final Context context;

    public MRTStationLockerAdapter(Context context, ArrayList<StationMetroInfoRes.Locker> lockers){
        super(context, R.layout.metro_locker_layout, lockers);
        this.context = context;
        this.lockers = lockers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.metro_locker_layout, parent, false);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        findView(convertView);
        setText(position);
        return convertView;
    }

    static class ViewHolder{
        private TextView location;
        private TextView size;
        private TextView fee;
        private TextView total;
        private TextView available;
    }

    private void findView(View view){
        holder.location = view.findViewById(R.id.location);
        holder.size = view.findViewById(R.id.size);
        holder.fee = view.findViewById(R.id.fee);
        holder.total = view.findViewById(R.id.total);
        holder.available = view.findViewById(R.id.available);
    }

    private void setText(int position){
        // The array is loaded on each bind, and the locker's type picks a label from it.
        String[] lockersize = getContext().getResources().getStringArray(R.array.locker_size);
        holder.location.setText(" " + lockers.get(position).location);
        // type is 1-based: type 1 reads lockersize[0], so type must lie between 1 and the array
        // length or the indexing throws.
        holder.size.setText(" " + lockers.get(position).size + "(" + lockersize[lockers.get(position).type-1] + ")");
        holder.fee.setText(" " + lockers.get(position).fee);
        // num is passed as the format argument of the unit_piece string resource.
        holder.total.setText(" " + getContext().getString(R.string.unit_piece, lockers.get(position).num));

        // Only a positive count is shown as a number; zero or a negative value shows the
        // not_available_yet string instead.
        if(lockers.get(position).available > 0) {
            holder.available.setText(" " + lockers.get(position).available);
        } else {
            holder.available.setText(" " + getContext().getString(R.string.not_available_yet));
        }
    }
}

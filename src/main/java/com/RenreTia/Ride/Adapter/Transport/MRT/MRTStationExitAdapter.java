/*
 * Builds each row of a station-exit list from a StationMetroInfoRes.Exit, showing the exit name,
 * its description and six facility icons. getView inflates or recycles a row and stores that row's
 * holder in the shared holder field. It then calls findView, setImageResource and setText in that
 * order, because each helper reads that field. setImageResource first puts every icon back to its
 * default drawable, and setText then swaps in the alternate drawable for each facility code the
 * exit lists, so a recycled row never keeps icons from the exit it showed before.
 */
package com.RenreTia.Ride.Adapter.Transport.MRT;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RenreTia.Ride.DataType.StationMetroInfo.StationMetroInfoRes;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class MRTStationExitAdapter extends ArrayAdapter<StationMetroInfoRes.Exit> {
    /**
     * getView sets this on every call and the private helpers read it, so it only refers to the
     * row currently being bound.
     */
    private ViewHolder holder;
    /**
     * The same list is handed to the superclass, and setText indexes it directly by position.
     */
    private ArrayList<StationMetroInfoRes.Exit> exits;
    private final Context context;

    public MRTStationExitAdapter(Context context, ArrayList<StationMetroInfoRes.Exit> exits){
        super(context, R.layout.metro_station_exit_layout, exits);
        this.context = context;
        this.exits = exits;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no row to reuse, so a new holder is tagged on the
        // freshly inflated view; otherwise the holder is taken back from the view's tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.metro_station_exit_layout, parent, false);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The lookups run on every call, for new and recycled rows alike, so the holder's views
        // always belong to convertView.
        findView(convertView);
        setImageResource();
        setText(position);
        return convertView;
    }

    static class ViewHolder{
        private TextView exit_text;
        private TextView address;
        private ImageView elevator;
        private ImageView escalator;
        private ImageView stair;
        private ImageView wc;
        private ImageView service;
        private ImageView locker;
    }

    private void findView(View view){
        holder.exit_text = view.findViewById(R.id.exit_text);
        holder.address = view.findViewById(R.id.address);
        holder.elevator = view.findViewById(R.id.elevator);
        holder.escalator = view.findViewById(R.id.escalator);
        holder.stair = view.findViewById(R.id.stair);
        holder.wc = view.findViewById(R.id.wc);
        holder.service = view.findViewById(R.id.service);
        holder.locker = view.findViewById(R.id.locker);
    }

    /**
     * Resets all six icons to their default drawables; without this, a reused row would still show
     * alternate icons set for an earlier exit that this exit does not list.
     */
    private void setImageResource(){
        holder.elevator.setImageResource(R.drawable.transport_elevator_icon);
        holder.escalator.setImageResource(R.drawable.transport_escalator_icon);
        holder.stair.setImageResource(R.drawable.transport_stair_icon);
        holder.wc.setImageResource(R.drawable.transport_wc_icon);
        holder.service.setImageResource(R.drawable.transport_servicedesk_icon);
        holder.locker.setImageResource(R.drawable.transport_locker_icon);
    }

    private void setText(int position){
        // Short names get large text: a name of three or fewer characters, such as "A1", is shown
        // at size 25, while a longer or null name falls back to 10.
        if(exits.get(position).name != null && exits.get(position).name.length() <= 3) {
            holder.exit_text.setTextSize(25);
        } else {
            holder.exit_text.setTextSize(10);
        }
        holder.exit_text.setText(exits.get(position).name);

        // A null or empty description writes an empty string, so text left from a recycled row is
        // cleared.
        if(exits.get(position).description != null && !exits.get(position).description.equals("")){
            holder.address.setText(exits.get(position).description);
        } else {
            holder.address.setText("");
        }

        // facility must be non-null; each code is checked in turn, and a duplicate code just sets
        // the same icon again.
        for(int j = 0; j < exits.get(position).facility.length; j++) {
            // Code 1 switches the stair icon and code 2 the elevator icon, while codes 3 to 5 each
            // pick a different escalator drawable and the last one listed wins. Codes 6 to 8
            // switch the service, wc and locker icons, and any other code leaves the icons as
            // reset.
            switch (exits.get(position).facility[j]) {
                case 1:
                    holder.stair.setImageResource(R.drawable.transport_stair_icon2);
                    break;
                case 2:
                    holder.elevator.setImageResource(R.drawable.transport_elevator_icon2);
                    break;
                case 3:
                    holder.escalator.setImageResource(R.drawable.transport_escalator_icon4);
                    break;
                case 4:
                    holder.escalator.setImageResource(R.drawable.transport_escalator_icon2);
                    break;
                case 5:
                    holder.escalator.setImageResource(R.drawable.transport_escalator_icon3);
                    break;
                case 6:
                    holder.service.setImageResource(R.drawable.transport_servicedesk_icon2);
                    break;
                case 7:
                    holder.wc.setImageResource(R.drawable.transport_wc_icon2);
                    break;
                case 8:
                    holder.locker.setImageResource(R.drawable.transport_locker_icon2);
                    break;
                default:
                    break;
            }
        }
    }
}

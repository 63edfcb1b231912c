/*
 * Lists the stations of a trip as numbered rows, giving the first row a get_on mark and the last
 * row a get_off mark. Each row reads a NameType and shows its Zh_tw or En name, depending on the
 * language stored in DataManager's preferences. getView inflates or recycles the row, sets the
 * shared holder field, and then calls findView and setText. setText restyles every row, so
 * recycled views lose colours left over from other positions.
 */
package com.RenreTia.Ride.Adapter.Transport.MRT;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Objects;

public class MRTThroughStationAdapter extends ArrayAdapter<NameType> {

    private ViewHolder holder;
    /**
     * Read once, when the adapter is created; a language change made afterwards does not reach
     * this instance.
     */
    private String language = DataManager.getInstance().getSP().getLanguage();

    public MRTThroughStationAdapter(Context context, ArrayList<NameType> data){
        super(context, R.layout.adapter_mrt_through_station, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_mrt_through_station, parent, false);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        findView(convertView);
        setText(position);

        return convertView;
    }


    static class ViewHolder{
        private ConstraintLayout cl_background;
        private TextView tv_number;
        private TextView tv_station;
        private TextView tv_mark;
    }

    private void findView(View view){
        holder.cl_background = view.findViewById(R.id.cl_background);
        holder.tv_number = view.findViewById(R.id.tv_number);
        holder.tv_station = view.findViewById(R.id.tv_station);
        holder.tv_mark = view.findViewById(R.id.tv_mark);
    }

    private void setText(int position){

        // Numbers are 1-based and right-aligned to width 2: position 0 shows " 1" and position 11
        // shows "12".
        holder.tv_number.setText(String.format("%2d", position + 1));
        // Any language value containing "zh" picks Zh_tw and every other value picks En;
        // requireNonNull throws if the item is null.
        holder.tv_station.setText(language.contains("zh") ? Objects.requireNonNull(getItem(position)).Zh_tw : Objects.requireNonNull(getItem(position)).En);

        // With a single item, position 0 is also the last position, and this branch wins, so only
        // the get_on mark is shown.
        if(position == 0){
            holder.cl_background.setBackgroundColor(Color.parseColor("#DAEFED"));
            holder.tv_number.setTextColor(Color.parseColor("#007E84"));
            holder.tv_station.setTextColor(Color.parseColor("#007E84"));
            holder.tv_mark.setText(getContext().getString(R.string.get_on));
            holder.tv_mark.setBackgroundResource(R.drawable.rectangle_blue11);
            holder.tv_mark.setVisibility(View.VISIBLE);
        }else if(position == getCount() - 1){
            holder.cl_background.setBackgroundColor(Color.parseColor("#FFF1CE"));
            holder.tv_number.setTextColor(Color.parseColor("#E89400"));
            holder.tv_station.setTextColor(Color.parseColor("#E89400"));
            holder.tv_mark.setText(getContext().getString(R.string.get_off));
            holder.tv_mark.setBackgroundResource(R.drawable.rectangle_orange12);
            holder.tv_mark.setVisibility(View.VISIBLE);
        }else{
            holder.cl_background.setBackgroundColor(Color.WHITE);
            holder.tv_number.setTextColor(Color.BLACK);
            holder.tv_station.setTextColor(Color.BLACK);
            holder.tv_mark.setVisibility(View.GONE);
        }
    }

}

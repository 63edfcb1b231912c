/*
 * Renders each metro line offered for a transfer as a display-only row. A row holds the line's
 * name, a text view coloured with the line colour, and up to three direction labels that share the
 * line's background drawable. getView inflates or reuses the row, and findView binds the views and
 * hides the second and third direction labels. setText then colours the views, names the line from
 * its colour string and splits the route name into directions. The language is read once at
 * construction.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;

import java.util.ArrayList;

public class TransportMRTTransferAdapter extends ArrayAdapter<RouteMetroRes.Result> {

    private ViewHolder holder;
    private ArrayList<RouteMetroRes.Result> routes;
    private String language;

    public TransportMRTTransferAdapter(Context context,
                                   ArrayList<RouteMetroRes.Result> routes) {

        super(context, R.layout.transport_mrt_transfer_layout, routes);
        this.routes=routes;
        language= DataManager.getInstance().getSP().getLanguage();
    }

    /**
     * Rows only display data and cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View rowView;

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.transport_mrt_transfer_layout, parent, false);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        findView(rowView);
        setText(position);

        return rowView;
    }

    private void findView(View view) {
        holder.line=view.findViewById(R.id.line);
        holder.text=view.findViewById(R.id.text);
        holder.direction1=view.findViewById(R.id.direction1);
        holder.direction2=view.findViewById(R.id.direction2);
        holder.direction3=view.findViewById(R.id.direction3);

        // Hidden on every bind; setText shows them again only when the route name has enough
        // comma-separated parts, so a recycled row does not keep old directions.
        holder.direction2.setVisibility(View.GONE);
        holder.direction3.setVisibility(View.GONE);
    }

    private void setText(int position) {

        // lineColor has to parse with Color.parseColor, and the same string picks the line name in
        // the switch below.
        holder.text.setTextColor(Color.parseColor(routes.get(position).lineColor));
        // MetroBackgroundSelect turns lineID into a drawable resource id, and all three direction
        // labels get the same one.
        holder.direction1.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(routes.get(position).lineID));
        holder.direction2.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(routes.get(position).lineID));
        holder.direction3.setBackgroundResource(MetroBackgroundSelect.getImageBackgroundDrawable(routes.get(position).lineID));

        // The line name is chosen by an exact, case-sensitive match on the colour string, and two
        // colours share the airport line name; a colour not listed leaves the line text as the
        // layout or the recycled row had it.
        switch (routes.get(position).lineColor){

            case "#d90023":
                holder.line.setText(getContext().getString(R.string.mrt_line_tamsui_xinyi));
                break;

            case "#f5a818":
                holder.line.setText(getContext().getString(R.string.mrt_line_zhonghe_xinlu));
                break;

            case "#0a59ae":
                holder.line.setText(getContext().getString(R.string.mrt_line_bannan));
                break;

            case "#107547":
                holder.line.setText(getContext().getString(R.string.mrt_line_songshan_xindian));
                break;

            case "#a20067":
            case "#8246AF":
                holder.line.setText(getContext().getString(R.string.mrt_line_taoyuan_airport));
                break;

            case "#b57a25":
                holder.line.setText(getContext().getString(R.string.mrt_line_wenhu));
                break;

            case "#d30547":
                holder.line.setText(getContext().getString(R.string.mrt_line_red));
                break;

            case "#f77f00":
                holder.line.setText(getContext().getString(R.string.mrt_line_orange));
                break;

            case "#fd92a3":
                holder.line.setText(getContext().getString(R.string.mrt_line_xinbeitou));
                break;

            case "#cfdb00":
                holder.line.setText(getContext().getString(R.string.mrt_line_xiaobitan));
                break;

            case "#7cbd52":
                holder.line.setText(getContext().getString(R.string.mrt_line_lrt));
                break;

            case "#E5554F":
                holder.line.setText(getContext().getString(R.string.mrt_line_danhai_lrt));
                break;

            case "#fedb00":
                holder.line.setText(getContext().getString(R.string.mrt_line_circular));
                break;

            case "#84BD00":
                holder.line.setText(getContext().getString(R.string.mrt_line_wuri_wenxin_beitun));
                break;

        }

        // With a name of "A,B,C" all three labels are filled; "A,B" fills two and leaves
        // direction3 hidden; parts after the third are not shown.
        if(routes.get(position).name.Zh_tw.contains(",")){
            String[] name = (language.contains("zh") ? routes.get(position).name.Zh_tw : routes.get(position).name.En).split(",");
            holder.direction1.setText(name[0]);

            if(name.length > 1){
                holder.direction2.setText(name[1]);
                holder.direction2.setVisibility(View.VISIBLE);
            }

            if(name.length >2){
                holder.direction3.setText(name[2]);
                holder.direction3.setVisibility(View.VISIBLE);
            }

        }else {
            // A name without commas fills direction1 alone, in the chosen language.
            holder.direction1.setText((language.contains("zh") ? routes.get(position).name.Zh_tw : routes.get(position).name.En));
        }
    }

    /**
     * Views of one row, kept as the row's tag and looked up again on each bind.
     */
    private static class ViewHolder {

        private TextView line;
        private TextView text;
        private TextView direction1;
        private TextView direction2;
        private TextView direction3;

    }

}

/*
 * Renders each step of a planned metro route as one list row. A transit step shows a start-station
 * block, a direction block with headsign, stop count and ride time, and a stop-station block; a
 * walking step shows the walking distance between two stations. getView inflates or reuses the row
 * and its ViewHolder. findView then binds the views and decides block visibility from the
 * neighbouring steps, setListen forwards taps to the AdapterListener, and showStation fills the
 * content by travel_mode. The shared holder field only names the row being bound, so these three
 * calls must run in that order within one getView.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class TransportMRTRouteDesignAdapter extends ArrayAdapter<Step> {

    /**
     * Points at the ViewHolder of the row bound by the current getView call and is reassigned on
     * every call, so the helper methods read it instead of taking a holder parameter.
     */
    private ViewHolder holder;
    /**
     * The same list handed to ArrayAdapter; findView and showStation index it directly and also
     * look one position ahead, so it must stay in step with the adapter's contents.
     */
    private ArrayList<Step> step;
    /**
     * Read once from saved settings: any value containing "zh" selects the Chinese stop names, any
     * other value the English ones, so a language change needs a new adapter.
     */
    private String language;
    /**
     * Read by the click lambdas only at tap time, so setAdapterListener must be called before the
     * user can tap a row.
     */
    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener){
        this.adapterListener=adapterListener;
    }

    public TransportMRTRouteDesignAdapter(Context context,
                                          ArrayList<Step> step) {

        super(context, R.layout.transport_mrt_route_design_layout, step);
        this.step = step;
        language = DataManager.getInstance().getSP().getLanguage();

    }

    /**
     * Whole rows are not selectable; taps reach only the three inner areas wired in setListen.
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

        // A new row gets a fresh holder stored as its tag, and a recycled row hands back its own;
        // findView still looks every view up again on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.transport_mrt_route_design_layout, parent, false);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // findView fills the holder fields that setListen and showStation use, so it has to run
        // first.
        findView(rowView,position);
        setListen(position);

        showStation(position);

        return rowView;
    }

    private void findView(View view, int position) {

        holder.start_station_layout = view.findViewById(R.id.start_station_layout);
        holder.stop_station_layout = view.findViewById(R.id.stop_station_layout);
        holder.cl_throughStation = view.findViewById(R.id.cl_throughStation);

        holder.direction_layout = view.findViewById(R.id.direction_layout);

        holder.start_station_icon = view.findViewById(R.id.start_station_icon);
        holder.img_throughArrow = view.findViewById(R.id.img_throughArrow);
        holder.stop_station_icon = view.findViewById(R.id.stop_station_icon);

        holder.start_station_text = view.findViewById(R.id.start_station_text);
        holder.direction_text = view.findViewById(R.id.direction_text);
        holder.go_text = view.findViewById(R.id.go_text);
        holder.pass_text = view.findViewById(R.id.pass_text);
        holder.stop_station_text = view.findViewById(R.id.stop_station_text);

        // Example with steps TRANSIT, WALKING, TRANSIT: row 0 shows its start block (first row)
        // and its stop block (next step walks), row 1 hides both, and row 2 shows both (transit
        // start, last row).
        if(position==0){
            holder.start_station_layout.setVisibility(View.VISIBLE);
        }else if(step.get(position).travel_mode.equals("WALKING")){
            holder.start_station_layout.setVisibility(View.GONE);
        }else {
            holder.start_station_layout.setVisibility(View.VISIBLE);
        }

        // The stop station is shown on the last step or when the next step is a walk
        if((step.size() == position+1) || ((position+1<step.size()) && (step.get(position+1).travel_mode.equals("WALKING")))){
            holder.stop_station_layout.setVisibility(View.VISIBLE);
        }else {
            holder.stop_station_layout.setVisibility(View.GONE);
        }

    }

    /**
     * The start block reports true, the stop block false, and the through-station area asks for
     * the dialog, each with this row's position captured in the lambda; listeners are replaced on
     * every bind so a recycled row reports its new position.
     */
    private void setListen(int position) {

        holder.start_station_layout.setOnClickListener(view -> adapterListener.onClick(true,position));
        holder.cl_throughStation.setOnClickListener(view -> adapterListener.showDialog(position));
        holder.stop_station_layout.setOnClickListener(view -> adapterListener.onClick(false,position));

    }

    /**
     * Fills the row according to travel_mode. A walking step with either colour missing shows no
     * station icons; a transit step without a line short_name returns early and keeps whatever the
     * recycled row last showed.
     */
    private void showStation(int position) {

        if(step.get(position).travel_mode.equals("WALKING")){

            // Icons are drawn only when both colour strings are present; otherwise both images are
            // cleared so a recycled row cannot show its old icons.
            if(step.get(position).lineColor == null || step.get(position).lineColor2 == null ){
                holder.start_station_icon.setImageDrawable(null);
                holder.stop_station_icon.setImageDrawable(null);
            }else {
                showStationIcon(step.get(position).lineColor, position, holder.start_station_icon);
                showStationIcon(step.get(position).lineColor2, position, holder.stop_station_icon);
            }

            holder.start_station_text.setText(step.get(position).stationName);
            holder.stop_station_text.setText(step.get(position).stationName2);

            holder.direction_text.setTextColor(Color.parseColor("#007AFF"));
            // Walking distance comes from distance.value through setDistanceFormat, e.g. 850 gives
            // the metre string with 850 and 1200 the kilometre string with 1.2.
            holder.direction_text.setText(getContext().getString(R.string.str_walk_about,setDistanceFormat(step.get(position).distance.value)));
            holder.go_text.setText("");
            holder.pass_text.setText("");

            // Walking rows hide the coloured direction block, stop count and through arrow, and
            // the transit branch turns them back on, because rows are recycled between both kinds
            // of step.
            holder.direction_layout.setVisibility(View.GONE);
            holder.pass_text.setVisibility(View.GONE);
            holder.img_throughArrow.setVisibility(View.GONE);

        }else {

            if(step.get(position).transit_details.line.short_name==null){
                return;
            }

            // PTXArray turns the line short_name into a line name, and that name into an index
            // from 0 to 16; a name not listed leaves num at -1.
            int num=-1;
            switch (PTXArray.getMetroLineName(step.get(position).transit_details.line.short_name)){
                case "文湖線":
                    num=0;
                    break;
                case "淡水信義線":
                    num=1;
                    break;
                case "紅線":
                    num=2;
                    break;
                case "新北投支線":
                    num=3;
                    break;
                case "松山新店線":
                    num=4;
                    break;
                case "綠線":
                    num=5;
                    break;
                case "小碧潭支線":
                    num=6;
                    break;
                case "中和新蘆線":
                    num=7;
                    break;
                case "橘線":
                    num=8;
                    break;
                case "板南線":
                    num=9;
                    break;
                case "機場線":
                    num=10;
                    break;
                case "機場線普通車":
                    num=11;
                    break;
                case "機場線直達車":
                    num=12;
                    break;
                case "輕軌":
                    num=13;
                    break;
                case "高雄輕軌":
                    num=14;
                    break;
                case "淡海輕軌":
                    num=15;
                    break;
                case "環狀線":
                    num=16;
                    break;
            }

            // Lines that share a colour share an icon and a background, e.g. indices 1 and 2 both
            // get the red pair; for num -1 both ids stay 0, so no icon and no background are set.
            int img = 0,drawable=0;
            switch (num){
                case 0:
                    img= R.drawable.transport_mrt_brown;
                    drawable=R.drawable.rectangle_brown;
                    break;
                case 1:
                case 2:
                    img= R.drawable.transport_mrt_red;
                    drawable=R.drawable.rectangle_red;
                    break;
                case 3:
                    img= R.drawable.transport_mrt_red2;
                    drawable=R.drawable.rectangle_red3;
                    break;
                case 4:
                case 5:
                    img= R.drawable.transport_mrt_green;
                    drawable=R.drawable.rectangle_green;
                    break;
                case 6:
                    img= R.drawable.transport_mrt_green2;
                    drawable=R.drawable.rectangle_green3;
                    break;
                case 7:
                case 8:
                    img= R.drawable.transport_mrt_orange;
                    drawable=R.drawable.rectangle_orange;
                    break;
                case 9:
                    img= R.drawable.transport_mrt_blue;
                    drawable=R.drawable.rectangle_blue;
                    break;
                case 10:
                case 11:
                case 12:
                    img= R.drawable.transport_mrt_purple;
                    drawable=R.drawable.rectangle_purple;
                    break;
                case 13:
                case 14:
                    img= R.drawable.transport_mrt_green3;
                    drawable=R.drawable.rectangle_green6;
                    break;
                case 15:
                    img= R.drawable.transport_mrt_red3;
                    drawable=R.drawable.rectangle_red5;
                    break;
                case 16:
                    img= R.drawable.transport_mrt_yellow2;
                    drawable=R.drawable.rectangle_yellow2;
                    break;
            }

            holder.start_station_icon.setImageResource(img);
            holder.stop_station_icon.setImageResource(img);
            holder.direction_layout.setBackgroundResource(drawable);

            // Each station label puts the localized stop name on the first line and the line
            // short_name in parentheses on the second.
            holder.start_station_text.setText(
                    (language.contains("zh") ? step.get(position).transit_details.departure_stop.name : step.get(position).transit_details.departure_stop.nameEn)+"\n(" + step.get(position).transit_details.line.short_name+")"
            );

            holder.stop_station_text.setText(
                    (language.contains("zh") ? step.get(position).transit_details.arrival_stop.name : step.get(position).transit_details.arrival_stop.nameEn)+"\n(" + step.get(position).transit_details.line.short_name+")"
            );
            holder.direction_text.setTextColor(Color.parseColor("#757575"));
            holder.direction_text.setText(getContext().getString(R.string.go_to));
            holder.go_text.setText(step.get(position).transit_details.headsign);
            // duration.value / 60 is integer division, so 150 becomes 2 before setTimeFormat
            // formats it as minutes.
            holder.pass_text.setText(getContext().getString(R.string.unit_pass_station_about,step.get(position).transit_details.num_stops,setTimeFormat(step.get(position).duration.value/60)));

            holder.direction_layout.setVisibility(View.VISIBLE);
            holder.pass_text.setVisibility(View.VISIBLE);
            holder.img_throughArrow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Picks a station icon from a line colour string, matched exactly and case-sensitively; for
     * two of the groups, a step whose stationName equals a given station gets the second icon
     * variant. A colour not listed leaves the image unchanged.
     */
    private void showStationIcon(String hex, int position, ImageView image){
        switch (hex){
            case "#b57a25":
                image.setImageResource(R.drawable.transport_mrt_brown);
                break;
            case "#d90023":
            case "#d30547":
                if (step.get(position).stationName.equals("新北投站")){
                    image.setImageResource(R.drawable.transport_mrt_red2);
                }else {
                    image.setImageResource(R.drawable.transport_mrt_red);
                }
                break;
            case "#f77f00":
            case "#f5a818":
                image.setImageResource(R.drawable.transport_mrt_orange);
                break;
            case "#0a59ae":
                image.setImageResource(R.drawable.transport_mrt_blue);
                break;
            case "#a20067":
            case "#8246AF":
                image.setImageResource(R.drawable.transport_mrt_purple);
                break;
            case "#107547":
            case "#84BD00":
                if (step.get(position).stationName.equals("小碧潭站")){
                    image.setImageResource(R.drawable.transport_mrt_green2);
                }else {
                    image.setImageResource(R.drawable.transport_mrt_green);
                }
                break;
            case "#7cbd52":
                image.setImageResource(R.drawable.transport_mrt_green3);
                break;
            case "#E5554F":
                image.setImageResource(R.drawable.transport_mrt_red3);
                break;
            case "#fedb00":
                image.setImageResource(R.drawable.transport_mrt_yellow2);
                break;
        }
    }

    /**
     * Values under 1000 are shown as whole metres; from 1000 up, distance/1000f yields a float,
     * e.g. 2350 passes 2.35 to the kilometre string.
     */
    private String setDistanceFormat(int distance){

        if(distance < 1000){
            return getContext().getString(R.string.unit_meter2,distance);
        }else {
            return getContext().getString(R.string.unit_km_with_space,distance/1000f);
        }

    }

    /**
     * time is a count of minutes: 1500 gives 25 hours, so 1 day, 1 hour, 0 minutes; 75 gives 1
     * hour 15 minutes; 45 stays 45 minutes.
     */
    private String setTimeFormat(int time){

        int hours = time / 60;

        if(hours >= 24){
            int days=hours / 24;
            return getContext().getString(R.string.unit_day_hour_mins,days,hours%24,time%60);
        }else if (time >= 60){
            return getContext().getString(R.string.unit_hour_mins,hours,time%60);
        }else {
            return getContext().getString(R.string.unit_mins,time);
        }
    }

    /**
     * Callbacks to the host. onClick gets true for the start block and false for the stop block,
     * plus the row position; showDialog gets the position when the through-station area is tapped.
     */
    public interface AdapterListener{
        void onClick(boolean start, int position);

        void showDialog(int position);
    }

    /**
     * Views of one row, kept as the row's tag; every field is looked up again on each bind.
     */
    private static class ViewHolder {

        private FrameLayout start_station_layout;
        private ConstraintLayout cl_throughStation;
        private FrameLayout stop_station_layout;
        private LinearLayout direction_layout;
        private ImageView start_station_icon;
        private ImageView img_throughArrow;
        private ImageView stop_station_icon;
        private TextView start_station_text;
        private TextView direction_text;
        private TextView go_text;
        private TextView pass_text;
        private TextView stop_station_text;

    }

}

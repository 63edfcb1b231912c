/*
 * Shows the steps of a directions route as list rows, one Step per row, with a mode icon, line
 * label, station names, distance or stop count, and duration. getView sets the shared holder field
 * from the row's tag or from a newly inflated route_map_list. findView, showIcon, setText and
 * setBackgroundColor then run on that holder in that order. showIcon and setText both switch on
 * travel_mode: DRIVING, WALKING and BIKING are handled directly, and any other value is read as
 * transit, so its transit_details must be present.
 */
package com.RenreTia.Ride.Adapter.Transport;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.R;

import java.util.ArrayList;

public class RouteDesignAdapter extends ArrayAdapter<Step> {

    private ViewHolder holder;
    /**
     * Steps by position; each entry's isClick flag decides in setBackgroundColor whether its row
     * is highlighted.
     */
    private ArrayList<Step> step;

    public RouteDesignAdapter(Context context, ArrayList<Step> step) {
        super(context, R.layout.route_map_list, step);
        this.step = step;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //取得LayoutInflater以建立view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //尚未有view
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.route_map_list, parent, false);
            convertView.setTag(holder);  //convertView將holder記錄起來
        } else {
            holder = (ViewHolder) convertView.getTag();  //取得holder
        }
        // findView must come first so the three fillers see bound views; showIcon owns the
        // visibility of tv_modeDescription and tv_metroLine, and setText owns that of the two
        // station views.
        findView(convertView);
        showIcon(position);
        setText(position);
        setBackgroundColor(position);

        return convertView;
    }

    private void findView(View convertView) {
        holder.cl_route = convertView.findViewById(R.id.cl_route);
        holder.img_mode = convertView.findViewById(R.id.img_mode);
        holder.tv_metroLine = convertView.findViewById(R.id.tv_metroLine);
        holder.tv_startStation = convertView.findViewById(R.id.tv_startStation);
        holder.tv_modeDescription = convertView.findViewById(R.id.tv_modeDescription);
        holder.tv_information = convertView.findViewById(R.id.tv_information);
        holder.tv_endStation = convertView.findViewById(R.id.tv_endStation);
    }

    private void showIcon(int position) {
        // Each of the three non-transit modes hides both the line label and the description, so a
        // reused transit row does not show its old labels.
        switch (step.get(position).travel_mode) {
            case "DRIVING":
                holder.img_mode.setImageResource(R.drawable.ic_directions_car);//開車圖示
                holder.tv_modeDescription.setVisibility(View.GONE);
                holder.tv_metroLine.setVisibility(View.GONE);
                break;
            case "WALKING":
                holder.img_mode.setImageResource(R.drawable.ic_directions_walk);//行走圖示
                holder.tv_modeDescription.setVisibility(View.GONE);
                holder.tv_metroLine.setVisibility(View.GONE);
                break;
            case "BIKING":
                holder.img_mode.setImageResource(R.drawable.ic_direction_bike);//腳踏車圖示
                holder.tv_modeDescription.setVisibility(View.GONE);
                holder.tv_metroLine.setVisibility(View.GONE);
                break;
            default: //大眾運輸
                // Both are shown first, and each vehicle case below hides the one it does not use.
                holder.tv_modeDescription.setVisibility(View.VISIBLE);
                holder.tv_metroLine.setVisibility(View.VISIBLE);

                // A vehicle type not listed here shows no icon and the line name as description.
                switch (step.get(position).transit_details.line.vehicle.type) {
                    case "BUS": //公車
                        holder.tv_metroLine.setVisibility(View.GONE);
                        holder.img_mode.setImageResource(R.drawable.transport_bus);
                        // Shows the short name with the first agency's name in parentheses, e.g.
                        // short name "307" and agency "A" give "307(A)"; this reads agencies[0],
                        // so the line needs at least one agency.
                        holder.tv_modeDescription.setText(step.get(position).transit_details.line.short_name + "("
                                + step.get(position).transit_details.line.agencies[0].name + ")");
                        break;
                    case "SUBWAY": //捷運
                        holder.tv_modeDescription.setVisibility(View.GONE);
                        holder.tv_metroLine.setVisibility(View.VISIBLE);
                        // The icon is chosen by substring of the first agency's name; the checks
                        // run in this order and the first match wins.
                        if (step.get(position).transit_details.line.agencies[0].name.contains("台北捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_directions_mrt);
                        } else if (step.get(position).transit_details.line.agencies[0].name.contains("桃園捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_directions_tymc);
                        } else if (step.get(position).transit_details.line.agencies[0].name.contains("高雄捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_directions_krt);
                        } else if (step.get(position).transit_details.line.agencies[0].name.contains("台中捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_mrt_taichung);
                        }

                        // Matches the line's full name and gives each known line its string
                        // resource and coloured background; several labels fall through to one
                        // case, so a line given by its end stations gets the same text and colour
                        // as when given by its line name.
                        switch (step.get(position).transit_details.line.name) {
                            //台北捷運簡稱
                            case "文湖線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_wenhu));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_orange7);
                                break;
                            case "淡水信義線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_tamsui_xinyi));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_red7);
                                break;
                            case "中和新蘆線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_zhonghe_xinlu));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_orange8);
                                break;
                            case "松山新店線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_songshan_xindian));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_green7);
                                break;
                            case "板南線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_bannan));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_blue8);
                                break;
                            case "新北投支線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_xinbeitou));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_red6);
                                break;
                            case "小碧潭支線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_xiaobitan));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_green8);
                                break;
                            //桃園捷運簡稱
                            case "機場線":
                            case "台北車站-環北站":
                            case "台北車站-機場第二航廈":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_taoyuan_airport));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_purple2);
                                break;
                            case "環狀線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_circular));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_yellow4);
                                break;
                            //高雄捷運簡稱
                            case "橘線":
                            case "大寮-西子灣":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_orange));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_orange9);
                                break;
                            case "紅線":
                            case "南岡山-小港":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_red));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_red8);
                                break;
                            //台中捷運簡稱
                            case "五日、文新北屯線":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_wuri_wenxin_beitun));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_green12);
                                break;
                            default:
                                break;
                        }
                        break;
                    case "TRAM": //輕軌
                        holder.tv_modeDescription.setVisibility(View.GONE);
                        holder.tv_metroLine.setVisibility(View.VISIBLE);
                        // Tram icons follow the same first-agency substring test as subway, with
                        // the same first-match order.
                        if (step.get(position).transit_details.line.agencies[0].name.contains("新北捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_mrt_new_taipei);
                        } else if (step.get(position).transit_details.line.agencies[0].name.contains("高雄捷運")) {
                            holder.img_mode.setImageResource(R.drawable.ic_directions_krt);
                        }

                        // Tram lines are matched on short_name, while subway lines above are
                        // matched on name.
                        switch (step.get(position).transit_details.line.short_name) {
                            case "淡海輕軌":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_danhai_lrt));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_orange10);
                                break;
                            case "高雄輕軌":
                                holder.tv_metroLine.setText(getContext().getString(R.string.mrt_line_lrt));
                                holder.tv_metroLine.setBackgroundResource(R.drawable.rectangle_green9);
                                break;
                            default:
                                break;
                        }
                        break;
                    case "HIGH_SPEED_TRAIN": //高鐵
                        // High speed and long distance trains hide the line label and show the
                        // full line name as the description.
                        holder.tv_metroLine.setVisibility(View.GONE);
                        holder.img_mode.setImageResource(R.drawable.ic_directions_highspeed);
                        holder.tv_modeDescription.setText(step.get(position).transit_details.line.name);
                        break;
                    case "LONG_DISTANCE_TRAIN": //火車
                        holder.tv_metroLine.setVisibility(View.GONE);
                        holder.img_mode.setImageResource(R.drawable.ic_directions_train);
                        holder.tv_modeDescription.setText(step.get(position).transit_details.line.name);
                        break;
                    default:
                        holder.tv_metroLine.setVisibility(View.GONE);
                        holder.img_mode.setImageDrawable(null);
                        holder.tv_modeDescription.setText(step.get(position).transit_details.line.name);
                        break;
                }
                break;
        }
    }

    /**
     * Turns the step's seconds into a minute count, then writes distance and time, or the stop
     * count and time for transit. For example, any value under 60 gives 1, WALKING with 150 gives
     * round(2.5) = 3, and BIKING with 900 gives 900 / 180 = 5.
     */
    private void setText(int position) {
        //先換算分鐘數，之後再轉換為顯示的時間格式
        int duration = step.get(position).duration.value / 60 < 1 ? 1 :
                step.get(position).travel_mode.equals("BIKING") ?
                        step.get(position).duration.value / 180 : //騎腳踏車時以秒數除以180計算
                        Math.round((float) (step.get(position).duration.value / 60.0));

        // Every branch sets the visibility of the start and end station views, because recycled
        // rows may carry the previous state. The DRIVING branch hides the start station and
        // shows the end station.
        switch (step.get(position).travel_mode) {
            case "DRIVING":
                holder.tv_startStation.setVisibility(View.GONE);
                holder.tv_endStation.setVisibility(View.VISIBLE);
                // The distance goes through setDistanceFormat(int) in meters, and the time goes
                // through setTimeFormat with the minute count worked out above.
                holder.tv_information.setText("   " + getContext().getString(R.string.unit_drive_distance_time ,
                        setDistanceFormat(step.get(position).distance.value), setTimeFormat(duration)));
                // Only the driving branch strips markup from html_instructions; the biking branch
                // below sets the text as it comes.
                String html_instructions = filterString(step.get(position).html_instructions);
                holder.tv_endStation.setText(html_instructions);
                break;
            case "WALKING":
                holder.tv_startStation.setVisibility(View.GONE);
                holder.tv_endStation.setVisibility(View.GONE);
                holder.tv_information.setText("   " + getContext().getString(R.string.unit_walk_distance_time ,
                        setDistanceFormat(step.get(position).distance.value), setTimeFormat(duration)));
                break;
            case "BIKING":
                holder.tv_startStation.setVisibility(View.VISIBLE);
                holder.tv_endStation.setVisibility(View.VISIBLE);
                // The start name comes from the Step's own stationName, not from transit_details.
                holder.tv_startStation.setText(step.get(position).stationName);
                holder.tv_information.setText("   " + getContext().getString(R.string.unit_ride_distance_time ,
                        setDistanceFormat(step.get(position).distance.value), setTimeFormat(duration)));
                holder.tv_endStation.setText(step.get(position).html_instructions);
                break;
            default:
                holder.tv_startStation.setVisibility(View.VISIBLE);
                holder.tv_endStation.setVisibility(View.VISIBLE);

                // Transit rows read departure_stop, arrival_stop and num_stops, so every step
                // outside the three named modes needs transit_details set.
                holder.tv_startStation.setText(step.get(position).transit_details.departure_stop.name);
                String information = getContext().getString(R.string.unit_pass_station_time ,
                        step.get(position).transit_details.num_stops, setTimeFormat(duration));
                holder.tv_information.setText(information);
                holder.tv_endStation.setText(step.get(position).transit_details.arrival_stop.name);
                break;
        }
    }

    /**
     * Runs on every call, so a reused row that was highlighted goes back to white when its new
     * step has isClick false.
     */
    private void setBackgroundColor(int position) {
        if (step.get(position).isClick)
            holder.cl_route.setBackgroundColor(Color.parseColor("#FFFF00")); //點選的項目底色變黃色
        else holder.cl_route.setBackgroundColor(Color.WHITE);
    }

    /**
     * Removes bold tags, closing divs, "&nbsp;" and "/<wbr/>" (slash included), then cuts from the
     * first "<" to the first ">" for as long as both "<div style" and "\">" remain. For example,
     * "Turn right<div style=\"a\">Destination" becomes "Turn rightDestination".
     */
    private String filterString(String dirty) {
        String newString = dirty.replaceAll("<b>", "")
                .replaceAll("</b>", "")
                .replaceAll("</div>", "")
                .replaceAll("&nbsp;", "")
                .replaceAll("/<wbr/>", "");
        while (newString.contains("<div style") && newString.contains("\">")) {
            newString = newString.substring(0, newString.indexOf("<")) + newString.substring(newString.indexOf(">") + 1);
        }
        return newString;
    }

    /**
     * Takes meters: below 1000 the int goes to unit_meter2, e.g. 850; from 1000 it is divided as a
     * float, e.g. 1500 gives 1.5 for unit_km_with_space.
     */
    private String setDistanceFormat(int dis) {
        if (dis < 1000) {
            return getContext().getString(R.string.unit_meter2 , dis);
        } else {
            float disD = (float) dis / 1000; //資料單位為公尺，1000以上換算為公里
            return getContext().getString(R.string.unit_km_with_space , disD);
        }
    }

    /**
     * Takes minutes, and timeMin holds whole hours despite its name. For example, 1500 gives 25
     * hours, so 1 day, 1 hour and 0 minutes; 90 gives 1 hour 30 minutes; below 60 only minutes are
     * shown.
     */
    private String setTimeFormat(int time) {
        int timeMin = time / 60;
        if(timeMin >= 24) {
            int timeDay = timeMin / 24;
            timeMin = timeMin % 24;
            return getContext().getString(R.string.unit_day_hour_mins, timeDay, timeMin, time % 60);
        } else if(time >= 60) {
            return getContext().getString(R.string.unit_hour_mins, timeMin, time % 60);
        } else {
            return getContext().getString(R.string.unit_mins , time);
        }
    }

    /**
     * Views of one row, kept in the row's tag and rebound by findView on each getView call.
     */
    private static class ViewHolder {
        private ConstraintLayout cl_route;
        private ImageView img_mode;
        private TextView tv_metroLine, tv_startStation, tv_modeDescription,
                tv_information, tv_endStation;
    }
}

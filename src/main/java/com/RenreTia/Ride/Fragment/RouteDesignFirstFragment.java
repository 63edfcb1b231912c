/*
 * Lets the user set a start, a destination, a departure date and time and a route preference, then
 * asks DirectionGet for transit routes and lists each one as a row. Start and end are Point
 * objects whose texts are mirrored in tv_start and tv_end. Any change to them, to the time or to
 * the preference calls cleanRoute, so the list never shows routes for old inputs. doDirection
 * stores the raw JSON array and the parsed routes side by side at the same indexes, which lets a
 * row tap hand the matching JSON object to the map screen. Picked addresses come back through
 * setMap, which searches again once both ends have text.
 */
package com.RenreTia.Ride.Fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.GetAddressMapActivity;
import com.RenreTia.Ride.Activity.RouteMapActivity;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.DirectionGet;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Public-transport route planning from A to B: start and destination (picked on the address map,
 * request code 108, or given as "start"/"end" texts), departure time ("goTime" in ms, default
 * now) and a route preference. The Directions transit routes are listed with their duration and
 * legs; a tapped route opens RouteMapActivity as a single route (type 0).
 */
public class RouteDesignFirstFragment extends BaseFragment {

    /**
     * Request code for the address picker. The picker is started on the host activity, so its
     * result reaches this fragment through setMap.
     */
    final static private int RouteDesignFirstCallBack = 108;

    private View v;
    private TextView tv_start, tv_end, tv_date, tv_time, tv_search, tv_noRoute;
    private ImageView img_change;
    private LinearLayout ll_date, ll_time;
    private RadioGroup rg_preference;
    private ListView route_list;

    /**
     * Both texts are set to empty in onCreateView. A point with no coordinates is sent to
     * DirectionGet by its address text.
     */
    private Point start = new Point(), end = new Point();
    private Calendar c;
    /**
     * 0 shortest time, 1 less walking, 2 fewer transfers; the same numbering as DirectionGet's
     * routing preference.
     */
    private int preference = 0;
    /**
     * Raw routes from the last search, kept so a tapped row can be passed on as JSON; index i here
     * matches routeList index i.
     */
    private JSONArray routeJsonArray = new JSONArray();
    /**
     * Parsed form of routeJsonArray, shown by routeAdapter. The adapter reads this same list, so
     * it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<DirectionsRes.Route> routeList = new ArrayList<>();
    private RouteAdapter routeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_route_design_first, container, false);
        setActionBar();
        findView();

        c = Calendar.getInstance();
        // Dates and times shown and sent are those of the Asia/Taipei zone, whatever zone the
        // device is in.
        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        start.address = "";
        end.address = "";
        if (getArguments() != null) {
            // RailRouteSearchFragment's fallback hands over two station names and its time.
            if (getArguments().getLong("goTime", 0) > System.currentTimeMillis())
                c.setTimeInMillis(getArguments().getLong("goTime"));
            // Missing keys fall back to empty text, which keeps the automatic search below from
            // running.
            start.address = getArguments().getString("start", "");
            end.address = getArguments().getString("end", "");
        }
        tv_start.setText(start.address);
        tv_end.setText(end.address);
        showTime();

        initList();
        setListen();

        // With both ends handed over, the search runs at once without waiting for the search
        // button.
        if (tv_start.length() > 0 && tv_end.length() > 0)
            doDirection();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.route_plan));
        mActivity.setBack(true);
    }

    private void findView() {
        tv_start = v.findViewById(R.id.tv_start);
        tv_end = v.findViewById(R.id.tv_end);
        tv_date = v.findViewById(R.id.tv_date);
        tv_time = v.findViewById(R.id.tv_time);
        tv_search = v.findViewById(R.id.tv_search);
        tv_noRoute = v.findViewById(R.id.tv_noRoute);
        img_change = v.findViewById(R.id.img_change);
        ll_date = v.findViewById(R.id.ll_date);
        ll_time = v.findViewById(R.id.ll_time);
        rg_preference = v.findViewById(R.id.rg_preference);
        route_list = v.findViewById(R.id.route_list);
    }

    private void initList() {
        routeAdapter = new RouteAdapter(mActivity, routeList);
        route_list.setAdapter(routeAdapter);
        // position indexes routeJsonArray directly; both it and the list are filled from the same
        // array, so row i opens route i.
        route_list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                changeToRouteMapActivity(routeJsonArray.getJSONObject(position).toString());
            } catch (JSONException ignored) {
            }
        });
    }

    private void setListen() {
        tv_start.setOnClickListener(view -> changeToGetAddressMapActivity("settingViewStartMap", tv_start.getText().toString()));
        tv_end.setOnClickListener(view -> changeToGetAddressMapActivity("settingViewEndMap", tv_end.getText().toString()));
        // Swaps the texts and the points together so both stay consistent.
        img_change.setOnClickListener(view -> {
            Point p = start;
            start = end;
            end = p;
            tv_start.setText(start.address);
            tv_end.setText(end.address);
            // The listed routes belong to the old direction, so they are dropped.
            cleanRoute();
        });
        ll_date.setOnClickListener(view -> showDateSettingPicker());
        ll_time.setOnClickListener(view -> showTimeSettingPicker());
        // An id not listed leaves preference unchanged but still clears the routes.
        rg_preference.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_time:
                    preference = 0;
                    break;
                case R.id.rb_walk:
                    preference = 1;
                    break;
                case R.id.rb_transfer:
                    preference = 2;
                    break;
            }
            cleanRoute();
        });
        tv_search.setOnClickListener(view -> {
            if (tv_start.length() < 1 || tv_end.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.address_enter), Toast.LENGTH_SHORT).show();
            } else if (c.getTimeInMillis() < System.currentTimeMillis() - 60000) {
                Toast.makeText(mActivity, getString(R.string.start_time_before_now_error), Toast.LENGTH_SHORT).show();
            } else {
                doDirection();
            }
        });
    }

    private void showTime() {
        // Calendar months start at 0, so March is stored as 2 and shown as 3.
        tv_date.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
        // %02d pads each field to two digits, so 9:05 shows as 09:05.
        tv_time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    private void showDateSettingPicker() {
        DatePickerDialog dialog = new DatePickerDialog(mActivity, (view, year, month, dayOfMonth) -> {
            // Only the date fields change; the hour and minute already chosen are kept.
            c.set(year, month, dayOfMonth);
            showTime();
            cleanRoute();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Dates before today cannot be picked.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    private void showTimeSettingPicker() {
        new TimePickerDialog(mActivity, (view, hourOfDay, minute) -> {
            // Seconds are left as they were, so the time sent keeps the seconds from when c was
            // created.
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            showTime();
            cleanRoute();
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /**
     * The address picker's result arrives here through the host activity (request code 108,
     * result 300). point_mode tells which end was picked.
     */
    public void setMap(Bundle bundle) {
        // A fresh Point replaces the old one, so coordinates from an earlier pick never mix with
        // the new address.
        Point p = new Point();
        p.address = bundle.getString("address", "");
        // Missing coordinates default to 0, which getOrigin treats as no coordinates and falls
        // back to the address.
        p.lat = bundle.getDouble("lat", 0.0);
        p.lng = bundle.getDouble("lon", 0.0);
        // Any point_mode other than the start marker, including a missing one, sets the
        // destination.
        if (bundle.getString("point_mode", "").equals("settingViewStartMap")) {
            start = p;
            tv_start.setText(p.address);
        } else {
            end = p;
            tv_end.setText(p.address);
        }
        cleanRoute();
        if (tv_start.length() > 0 && tv_end.length() > 0)
            doDirection();
    }

    /**
     * Resets the JSON and the parsed list together and hides the empty message, so a tap can't
     * open a route that no longer matches the inputs.
     */
    private void cleanRoute() {
        routeJsonArray = new JSONArray();
        routeList.clear();
        routeAdapter.notifyDataSetChanged();
        tv_noRoute.setVisibility(View.GONE);
    }

    /**
     * A point picked on the map is sent as "lat,lng"; a name handed over by another screen is sent
     * as text.
     */
    private String getOrigin(Point p) {
        // For example, lat 25.04 and lng 121.56 give "25.04,121.56"; a lat of 0 or null sends the
        // address instead.
        return p.lat != null && p.lat != 0 ? p.lat + "," + p.lng : p.address;
    }

    private void doDirection() {
        DialogManager.getInstance().showLoading(mActivity);
        // The time is sent in whole seconds, so 90500 ms becomes 90.
        DirectionGet.get(DirectionGet.getDirectionsUrl(getOrigin(start), getOrigin(end), c.getTimeInMillis() / 1000, 3, 0, preference), array -> {
            // The reply can arrive after the fragment has been detached; returning first avoids
            // touching its views and mActivity then.
            if (!isAdded())
                return;
            DialogManager.getInstance().cancelLoading();
            routeJsonArray = array;
            routeList.clear();
            if (array.length() > 0) {
                // Wrapping the array as the routes field lets Gson fill DirectionsRes.routes in
                // one call.
                DirectionsRes res = new Gson().fromJson("{\"routes\":" + array.toString() + "}", DirectionsRes.class);
                Collections.addAll(routeList, res.routes);
            }
            routeAdapter.notifyDataSetChanged();
            // The empty message shows only when the reply had no routes.
            tv_noRoute.setVisibility(routeList.size() > 0 ? View.GONE : View.VISIBLE);
        });
    }

    private void changeToGetAddressMapActivity(String point_mode, String address) {
        Bundle bundle = new Bundle();
        bundle.putString("point_mode", point_mode);
        // point_mode comes back in the picker's result, so setMap knows which end was picked; the
        // current text is passed along with Oversea set to false.
        bundle.putBoolean("Oversea", false);
        bundle.putString("address", address);
        Intent intent = new Intent(mActivity, GetAddressMapActivity.class);
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, RouteDesignFirstCallBack);
    }

    private void changeToRouteMapActivity(String routeJson) {
        Bundle bundle = new Bundle();
        // Type 0 tells RouteMapActivity that the JSON is a single route object, not an array.
        bundle.putInt("type", 0);
        bundle.putInt("preference", preference);
        bundle.putString("routeJsonArray", routeJson);
        startActivity(new Intent(mActivity, RouteMapActivity.class).putExtras(bundle));
    }

    /**
     * One row per route: total time, departure to arrival, and the legs in order.
     */
    private static class RouteAdapter extends ArrayAdapter<DirectionsRes.Route> {

        RouteAdapter(Context context, ArrayList<DirectionsRes.Route> routes) {
            super(context, R.layout.adapter_route_design_first, routes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a given convertView is reused and inflated only when it is null.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_route_design_first, parent, false);
            TextView tv_totalTime = convertView.findViewById(R.id.tv_totalTime);
            TextView tv_periodTime = convertView.findViewById(R.id.tv_periodTime);
            TextView tv_steps = convertView.findViewById(R.id.tv_steps);

            // Only the first leg is shown; a route with no way points has a single leg.
            DirectionsRes.Leg leg = getItem(position).legs[0];
            // Seconds are rounded to minutes: 89 s gives 1 and 90 s gives 2.
            tv_totalTime.setText(setTimeFormat(Math.round(leg.duration.value / 60f)));
            // When either time is missing, the period text is left empty.
            tv_periodTime.setText(leg.departure_time != null && leg.arrival_time != null ? leg.departure_time.text + " - " + leg.arrival_time.text : "");

            StringBuilder steps = new StringBuilder();
            for (Step step : leg.steps) {
                if (steps.length() > 0)
                    steps.append(" → ");
                // A transit step shows the line's short name, or its full name when there is no
                // short name; any other step is shown as a walk.
                if (step.transit_details != null && step.transit_details.line != null)
                    steps.append(step.transit_details.line.short_name != null ? step.transit_details.line.short_name : step.transit_details.line.name);
                else
                    steps.append(getContext().getString(R.string.walk)).append(" ").append(setTimeFormat(Math.max(1, step.duration.value / 60)));
            }
            tv_steps.setText(steps.toString());
            return convertView;
        }

        /**
         * Minutes to text: 1500 gives 1 day 1 hour 0 min, 75 gives 1 hour 15 min, and 40 gives 40
         * min.
         */
        private String setTimeFormat(int time) {
            int hour = time / 60;
            if (hour >= 24)
                return getContext().getString(R.string.unit_day_hour_mins, hour / 24, hour % 24, time % 60);
            else if (time >= 60)
                return getContext().getString(R.string.unit_hour_mins, hour, time % 60);
            else
                return getContext().getString(R.string.unit_mins, time);
        }
    }
}

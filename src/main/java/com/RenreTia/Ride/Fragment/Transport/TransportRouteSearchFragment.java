/*
 * Runs one route search for MRT (type 1), bike (2) or bus (5) and shows the selected route as rows
 * in stepArray. MRT waits for the station list to get coordinates and line IDs, bike waits for
 * bike stations to pick the rent and return stations, and bus searches at once; each path ends in
 * doDirection. The reply fills routeJsonArray and directionsRes, and setRoute builds the rows,
 * then for bus asks for route details and per-row arrival estimates. DataManager replies come
 * through update, are posted to the UI thread and are first checked against type and the selected
 * route.
 */
package com.RenreTia.Ride.Fragment.Transport;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.BusRouteMapActivity;
import com.RenreTia.Ride.Activity.RouteMapActivity;
import com.RenreTia.Ride.Activity.RouteSearchMapActivity;
import com.RenreTia.Ride.Activity.StationMapActivity;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusPassingStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusRouteDesignAdapter;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusRouteDesignRecyclerAdapter;
import com.RenreTia.Ride.Adapter.Transport.MRT.MRTThroughStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.RouteDesignAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTRouteDesignAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailReq;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalResult;
import com.RenreTia.Ride.DataType.Transport.Bus.BusPassingStation;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailReq;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DirectionGet;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.gson.Gson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;

/**
 * Route search from A to B inside one kind of transport, opened from the bus, MRT, bike and trip
 * planning maps. Arguments: type (1 MRT: start/end are station names of region; 2 bike: start/end
 * points, a walk to the station with bikes nearest the start, a ride (at three times the walking
 * pace) to the station with free docks nearest the end and a walk on, each walk opening on its
 * own map; without such stations one walking route is ridden; 5 bus: start/end points, "time" and
 * "preference" 0 route / 1 fewer transfers / 2 less walking), startAddress(En), endAddress(En),
 * startLat/Lng, endLat/Lng. Up to four Directions routes can be switched with the route buttons;
 * each is listed step by step (MRT rows open the stations, bus rows show the next buses and open the
 * stop on the bus route map), and the action bar opens the whole route on RouteMapActivity and keeps
 * it as a favourite. Every search is added to the route history when logged in. A station or stop
 * picked on the opened map is handed back to the caller on leaving (getMRTClickedStation,
 * getBusClickedStation).
 */
public class TransportRouteSearchFragment extends ObserverFragment {

    private View rootView;
    private TextView tv_route, tv_totalTime, tv_periodTime, tv_noRoute;
    private Button btn_routeA, btn_routeB, btn_routeC, btn_routeD;
    private RecyclerView rv_summary;
    private ListView route_list;
    private ImageView img_love;

    /**
     * 1 MRT, 2 bike, 5 bus; also the route record type.
     */
    private int type, region, preference, routePosition;
    /**
     * language falls back to "zh" when it can't be read; any value without "zh" switches names to
     * English. An empty userID means not logged in.
     */
    private String language, userID = "";
    /**
     * isLove mirrors the favourite icon; isFirst lets only the first favourites reply set it.
     */
    private boolean isLove, isFirst = true;
    /**
     * Set while a metro detail request for the through-station list is pending.
     */
    boolean isCall = false;

    /**
     * Start and end of the search. For MRT the coordinates are filled in later from the station
     * list by setStationPoint.
     */
    Point startPoint = new Point(), endPoint = new Point();
    /**
     * Line of the start and end station, taken from the first matching entry in stationArrayList;
     * used for walks at the ends of an MRT route.
     */
    String startLineID, endLineID;
    /**
     * Every station of the region, one entry per line it lies on, so a transfer station appears
     * more than once.
     */
    ArrayList<Station> stationArrayList = new ArrayList<>();
    /**
     * The rows of the list: MRT rides and transfers (type 1), bus rides (type 5), or the bike
     * walks and ride (type 2).
     */
    ArrayList<Step> stepArray = new ArrayList<>();
    /**
     * Bus only: all steps of the leg plus an empty closing step, shown in the horizontal strip.
     */
    private ArrayList<Step> summaryArray = new ArrayList<>();

    /**
     * Raw routes of the last Directions reply, in the same order as directionsRes.routes.
     */
    private JSONArray routeJsonArray = new JSONArray();
    /**
     * Null until the first non-empty Directions reply; the bike branch of update uses this to run
     * only before a route is shown.
     */
    private DirectionsRes directionsRes;
    /**
     * Bus route details for the shown route, with result i matching bus row i. It is null while
     * they are pending, which makes map taps show no info.
     */
    private RouteBusDetailRes routeBusDetailRes;
    /**
     * The route whose bus rows the pending bus detail request describes.
     */
    private int busDetailPosition;
    /**
     * Buses on their way to the boarding and alighting stop of each bus row, by row.
     */
    private HashMap<Integer, ArrayList<BusPassingStation>> busPassingMap = new HashMap<>();

    private TransportMRTRouteDesignAdapter transportMRTRouteDesignAdapter;
    private BusRouteDesignAdapter busRouteDesignAdapter;
    private BusRouteDesignRecyclerAdapter busRouteDesignRecyclerAdapter;
    private RouteDesignAdapter routeDesignAdapter;

    /**
     * The latest results from the station map and the bus route map; each new result replaces the
     * last.
     */
    private Bundle mrtClickedStation, busClickedStation;

    /**
     * Bike: the rent and return stations, the way points of the route when hasWayPoint.
     */
    private StationBikeRes.Result rentStation, returnStation;
    /**
     * True only when both stations were found and differ. It decides the way points, what each leg
     * means and the time rule.
     */
    private boolean hasWayPoint;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transport_route_search, container, false);
        try {
            // Reading the language can fail; Chinese is then assumed.
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
        userID = DataManager.getInstance().getUserId();

        // getArguments is read without a null check, so the fragment must be created with
        // arguments.
        type = getArguments().getInt("type");
        region = getArguments().getInt("region", 0);
        preference = getArguments().getInt("preference", 0);
        startPoint.address = getArguments().getString("startAddress", "");
        // English names default to the Chinese ones when not given.
        startPoint.address_En = getArguments().getString("startAddressEn", startPoint.address);
        startPoint.lat = getArguments().getDouble("startLat", 0);
        startPoint.lng = getArguments().getDouble("startLng", 0);
        endPoint.address = getArguments().getString("endAddress", "");
        endPoint.address_En = getArguments().getString("endAddressEn", endPoint.address);
        endPoint.lat = getArguments().getDouble("endLat", 0);
        endPoint.lng = getArguments().getDouble("endLng", 0);

        setActionBar();
        findView();
        initList();
        setListen();
        // The header uses English names when the language is not Chinese, as getBikeStationName
        // does.
        tv_route.setText((!language.contains("zh") && startPoint.address_En != null ? startPoint.address_En : startPoint.address) + " → "
                + (!language.contains("zh") && endPoint.address_En != null ? endPoint.address_En : endPoint.address));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Mode 2 asks for the favourites of this type; the reply reaches update as RouteRecordRes
        // and sets the heart icon.
        if (!userID.equals("")) DataManager.getInstance().getRouteRecord(type, 2);
        // MRT stations are named only, so their positions and lines come from the station list
        // first; the search starts when it arrives.
        if (type == 1) {
            if (!DataManager.getInstance().getLocalData(StationMetroRes.class))
                DataManager.getInstance().updateStationMetroData();
        } else if (type == 2) {
            // Bike stations come from the cached list, or around the start point when none is
            // cached; the search starts when they arrive.
            if (!DataManager.getInstance().getLocalData(StationBikeRes.class))
                doStationBike();
        } else
            doDirection();
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.search_route));
        mActivity.setBack(true);
        // Button 1 opens the whole route on the map; it does nothing until a route has arrived.
        mActivity.setButton(1, R.drawable.ic_bus_map).setOnClickListener(v -> changeToRouteMapActivity());
        img_love = mActivity.setButton(2, R.drawable.transport_love_icon2);
        // The icon and isLove flip at once, without waiting for the reply; mode 4 removes the
        // favourite and mode 3 adds it.
        img_love.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
                return;
            }
            if (isLove) {
                doRouteRecordUpdate(4);
                img_love.setImageResource(R.drawable.transport_love_icon2);
                Toast.makeText(mActivity, getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
            } else {
                doRouteRecordUpdate(3);
                img_love.setImageResource(R.drawable.transport_love_icon3);
                Toast.makeText(mActivity, getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
            }
            isLove = !isLove;
        });
    }

    private void findView() {
        tv_route = rootView.findViewById(R.id.tv_route);
        tv_totalTime = rootView.findViewById(R.id.tv_totalTime);
        tv_periodTime = rootView.findViewById(R.id.tv_periodTime);
        tv_noRoute = rootView.findViewById(R.id.tv_noRoute);
        btn_routeA = rootView.findViewById(R.id.btn_routeA);
        btn_routeB = rootView.findViewById(R.id.btn_routeB);
        btn_routeC = rootView.findViewById(R.id.btn_routeC);
        btn_routeD = rootView.findViewById(R.id.btn_routeD);
        rv_summary = rootView.findViewById(R.id.rv_summary);
        route_list = rootView.findViewById(R.id.route_list);
    }

    private void initList() {
        // Each type gets its own adapter over the shared stepArray; bike and any unlisted type use
        // the generic rows.
        switch (type) {
            case 1:
                transportMRTRouteDesignAdapter = new TransportMRTRouteDesignAdapter(mActivity, stepArray);
                transportMRTRouteDesignAdapter.setAdapterListener(new TransportMRTRouteDesignAdapter.AdapterListener() {
            /**
             * Only transit steps open the station detail. isCall is set before the call, so repeated taps
             * start no second request while it stays true; the metro detail reply clears it.
             */
            public void showDialog(int step_num) {
                if (stepArray.get(step_num).transit_details != null && !isCall) {
                    isCall = true;
                    doStationMetroDetail(step_num);
                }
            }

            /**
             * Opens StationMapActivity for the station at the tapped end of a step. If no station in
             * stationArrayList matches, nothing happens.
             */
            public void onClick(boolean isStartPoint, int step_num) {
                int i;
                Bundle bundle;
                // Walking steps are matched by comparing the station name shown at the tapped end of
                // the walk with each station's Chinese name, without reading transit_details.
                if (stepArray.get(step_num).travel_mode.equals("WALKING")) {
                    // stationName and stationName2 were set by setMetroSteps, so only walks shown
                    // in the list can be matched.
                    for (i = 0; i < stationArrayList.size(); i++) {
                        String str;
                        if (isStartPoint) {
                            str = stepArray.get(step_num).stationName;
                        } else {
                            str = stepArray.get(step_num).stationName2;
                        }
                        if (stationArrayList.get(i).name.Zh_tw.equals(str)) {
                            Intent intent = new Intent(mActivity, StationMapActivity.class);
                            // Intent.FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing StationMapActivity
                            // forward instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            bundle = new Bundle();
                            bundle.putString("stationID", stationArrayList.get(i).stationID);
                            // A walk's line is that of the ride next to the tapped end; at the
                            // route's start or end, the line of the start or end station is used.
                            if (isStartPoint) {
                                str = step_num > 0 && stepArray.get(step_num - 1).transit_details != null ? getLineID(stepArray.get(step_num - 1)) : startLineID;
                            } else {
                                str = step_num + 1 < stepArray.size() && stepArray.get(step_num + 1).transit_details != null ? getLineID(stepArray.get(step_num + 1)) : endLineID;
                            }
                            bundle.putString("lineID", str);
                            bundle.putString("stationName", stationArrayList.get(i).name.Zh_tw);
                            bundle.putString("stationNameEn", stationArrayList.get(i).name.En);
                            bundle.putString("address", stationArrayList.get(i).address);
                            bundle.putInt("region", stationArrayList.get(i).region);
                            bundle.putDouble("Lat", stationArrayList.get(i).position.lat);
                            bundle.putDouble("Lng", stationArrayList.get(i).position.lng);
                            intent.putExtras(bundle);
                            // The result comes back to the fragment with request code 100.
                            startActivityForResult(intent, 100);
                            // The first station with a matching name wins; later ones are ignored.
                            return;
                        }
                    }
                    return;
                }
                // A non-walking step is assumed to have transit_details and a line; a null in either
                // throws here.
                String lineID = MetroBackgroundSelect.getLineID(PTXArray.getMetroLineName(stepArray.get(step_num).transit_details.line.short_name));
                // The tapped end picks the boarding stop or the alighting stop.
                String stationName = isStartPoint ? stepArray.get(step_num).transit_details.departure_stop.name : stepArray.get(step_num).transit_details.arrival_stop.name;
                for (i = 0; i < stationArrayList.size(); i++) {
                    // Both the line and the name must match, because a transfer station appears once per
                    // line in the list.
                    if (stationArrayList.get(i).lineID.equals(lineID) && stationArrayList.get(i).name.Zh_tw.equals(stationName)) {
                        boolean isTransfer = false;
                        String headsign = stepArray.get(step_num).transit_details.headsign;
                        // Toward Luzhou/Huilong: flag when the arrival stop is an "O" station numbered 12 or lower
                        if (isStartPoint && (headsign.equals("蘆洲站") || headsign.equals("Luzhou") || headsign.equals("迴龍站") || headsign.equals("Huilong"))) {
                            Step step = stepArray.get(step_num);
                            int num = 0;
                            // Scans the whole station list for the arrival stop; the first match
                            // ends the scan.
                            while (true) {
                                if (num >= stationArrayList.size()) {
                                    break;
                                } else if (stationArrayList.get(num).name.Zh_tw.equals(step.transit_details.arrival_stop.name) && stationArrayList.get(num).stationID.contains("O") && Integer.parseInt(stationArrayList.get(num).stationID.substring(stationArrayList.get(num).stationID.indexOf("O") + 1, stationArrayList.get(num).stationID.indexOf("O") + 3)) <= 12) {
                                    isTransfer = true;
                                    break;
                                } else {
                                    num++;
                                }
                            }
                        }
                        Intent intent2 = new Intent(mActivity, StationMapActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        bundle = new Bundle();
                        bundle.putString("stationID", stationArrayList.get(i).stationID);
                        // These two branch lines send fixed line IDs instead of the one from
                        // MetroBackgroundSelect.
                        if (stepArray.get(step_num).transit_details.line.short_name.equals("小碧潭支線")) {
                            bundle.putString("lineID", "G03A");
                        } else if (stepArray.get(step_num).transit_details.line.short_name.equals("新北投支線")) {
                            bundle.putString("lineID", "R22A");
                        } else {
                            bundle.putString("lineID", lineID);
                        }
                        bundle.putString("stationName", stationArrayList.get(i).name.Zh_tw);
                        bundle.putString("stationNameEn", stationArrayList.get(i).name.En);
                        bundle.putString("address", stationArrayList.get(i).address);
                        bundle.putInt("region", stationArrayList.get(i).region);
                        bundle.putDouble("Lat", stationArrayList.get(i).position.lat);
                        bundle.putDouble("Lng", stationArrayList.get(i).position.lng);
                        // headSign and isTwoLine are sent only for the departure stop. A tap on the
                        // arrival stop passes neither.
                        if (isStartPoint) {
                            bundle.putString("headSign", headsign);
                            bundle.putBoolean("isTwoLine", isTransfer);
                        }
                        intent2.putExtras(bundle);
                        startActivityForResult(intent2, 100);
                        return;
                    }
                }
            }
                });
                route_list.setAdapter(transportMRTRouteDesignAdapter);
                break;
            case 5:
                rv_summary.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
                busRouteDesignRecyclerAdapter = new BusRouteDesignRecyclerAdapter(summaryArray);
                rv_summary.setAdapter(busRouteDesignRecyclerAdapter);
                rv_summary.setVisibility(View.VISIBLE);
                busRouteDesignAdapter = new BusRouteDesignAdapter(mActivity, stepArray);
                // The row buttons open the route map at the boarding or alighting stop of that bus
                // row.
                busRouteDesignAdapter.setAdapterListener((isStart, position) -> changeToBusRouteMapActivity(position, isStart));
                route_list.setAdapter(busRouteDesignAdapter);
                // A row tap lists the buses on their way, from busPassingMap.
                route_list.setOnItemClickListener((parent, view, position, id) -> showBusPassingDialog(position));
                break;
            default:
                routeDesignAdapter = new RouteDesignAdapter(mActivity, stepArray);
                route_list.setAdapter(routeDesignAdapter);
                route_list.setOnItemClickListener((parent, view, position, id) -> {
                    // Position 0 is the walk to the rent station and any other walk is the walk
                    // from the return station; the riding row opens the whole route.
                    if (stepArray.get(position).travel_mode.equals("WALKING"))
                        changeToRouteSearchMapActivity(position == 0);
                    else
                        changeToRouteMapActivity();
                });
                break;
        }
    }

    private void setListen() {
        btn_routeA.setOnClickListener(v -> setRoute(0));
        btn_routeB.setOnClickListener(v -> setRoute(1));
        btn_routeC.setOnClickListener(v -> setRoute(2));
        btn_routeD.setOnClickListener(v -> setRoute(3));
    }

    /**
     * A point with coordinates is sent as "lat,lng", otherwise by its name.
     */
    private String getOrigin(Point point) {
        return point.lat != null && point.lat != 0 ? point.lat + "," + point.lng : point.address;
    }

    /**
     * MRT asks for subway routes now, bus for bus routes at the given time with the preference as
     * routing preference, bike for a walking route through the rent and return stations.
     */
    private void doDirection() {
        String url;
        switch (type) {
            case 1:
                // MRT routes are always asked for at the current time.
                url = DirectionGet.getDirectionsUrl(getOrigin(startPoint), getOrigin(endPoint), System.currentTimeMillis() / 1000, 3, 3, 0);
                break;
            case 5:
                // The preference is mapped by swapping 1 and 2: fewer transfers (1) is sent as 2
                // and less walking (2) as 1, while 0 stays 0.
                url = DirectionGet.getDirectionsUrl(getOrigin(startPoint), getOrigin(endPoint), getArguments().getLong("time", System.currentTimeMillis()) / 1000, 3, 1,
                        preference == 1 ? 2 : preference == 2 ? 1 : 0);
                break;
            default:
                // The bike search reads goTime, not time, and falls back to now.
                url = DirectionGet.getDirectionsUrl(getOrigin(startPoint), getOrigin(endPoint), getArguments().getLong("goTime", System.currentTimeMillis()) / 1000, 1, 0, 0);
                if (hasWayPoint)
                    url += "&waypoints=" + rentStation.position.lat + "," + rentStation.position.lng + "%7C" + returnStation.position.lat + "," + returnStation.position.lng;
                break;
        }
        DialogManager.getInstance().showLoading(mActivity);
        DirectionGet.get(url, array -> {
            // A reply that arrives after the fragment is detached is dropped.
            if (!isAdded())
                return;
            DialogManager.getInstance().cancelLoading();
            routeJsonArray = array;
            // With no routes, only the message is shown; the route buttons and rows are left as
            // they were.
            if (array.length() < 1) {
                tv_noRoute.setVisibility(View.VISIBLE);
                return;
            }
            directionsRes = new Gson().fromJson("{\"routes\":" + array.toString() + "}", DirectionsRes.class);
            // One button per route, at most four; a bike search has a single route.
            int count = type == 2 ? 1 : directionsRes.routes.length;
            // A single route needs no switcher, so A and B appear together from two routes on:
            // three routes show A, B and C and hide D.
            btn_routeA.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            btn_routeB.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            btn_routeC.setVisibility(count > 2 ? View.VISIBLE : View.GONE);
            btn_routeD.setVisibility(count > 3 ? View.VISIBLE : View.GONE);
            setRoute(0);
            // Every successful search is sent to the history with mode 1.
            if (!userID.equals("")) doRouteRecordUpdate(1);
        });
    }

    private void setRoute(int position) {
        routePosition = position;
        // The selected button is drawn orange and the rest blue.
        btn_routeA.setBackgroundResource(position == 0 ? R.drawable.rectangle_stroke_orange : R.drawable.rectangle_stroke_blue);
        btn_routeB.setBackgroundResource(position == 1 ? R.drawable.rectangle_stroke_orange : R.drawable.rectangle_stroke_blue);
        btn_routeC.setBackgroundResource(position == 2 ? R.drawable.rectangle_stroke_orange : R.drawable.rectangle_stroke_blue);
        btn_routeD.setBackgroundResource(position == 3 ? R.drawable.rectangle_stroke_orange : R.drawable.rectangle_stroke_blue);

        DirectionsRes.Leg leg = directionsRes.routes[position].legs[0];
        // Bike time comes from all legs, with the ride counted at a third. Other types round the
        // first leg's seconds to minutes, so 150 s gives 3.
        tv_totalTime.setText(setTimeFormat(type == 2 ? getBikeTime(directionsRes.routes[position].legs) : Math.round(leg.duration.value / 60f)));
        if (leg.departure_time != null && leg.arrival_time != null)
            tv_periodTime.setText(leg.departure_time.text + " - " + leg.arrival_time.text);
        else
            tv_periodTime.setText("");

        // The adapters hold stepArray itself, so it is refilled in place.
        stepArray.clear();
        switch (type) {
            case 1:
                setMetroSteps(leg);
                transportMRTRouteDesignAdapter.notifyDataSetChanged();
                break;
            case 5:
                summaryArray.clear();
                Collections.addAll(summaryArray, leg.steps);
                // A step without a polyline draws the destination mark at the end of the strip.
                summaryArray.add(new Step());
                busRouteDesignRecyclerAdapter.notifyDataSetChanged();
                for (Step step : leg.steps) {
                    // Only transit steps become bus rows, so row i is the i-th ride and also entry
                    // i of the bus detail request.
                    if (step.transit_details != null) {
                        step.transit_details.departure_stop.nameEn = getStopNameEn(step.transit_details.departure_stop.name);
                        step.transit_details.arrival_stop.nameEn = getStopNameEn(step.transit_details.arrival_stop.name);
                        // -1 shows "loading" until the next buses are known.
                        step.stopStatus = -1;
                        step.remainingStation = -1;
                        stepArray.add(step);
                    }
                }
                // Waiting data of the previous route is dropped so rows can't show another route's
                // buses.
                busPassingMap.clear();
                routeBusDetailRes = null;
                busRouteDesignAdapter.notifyDataSetChanged();
                // A route without bus rides asks for no details.
                if (stepArray.size() > 0)
                    doRouteBusDetail();
                break;
            default:
                // With way points the legs are the walk to the rent station, the ride and the walk
                // from the return station; without, the one leg is ridden.
                DirectionsRes.Leg[] legs = directionsRes.routes[position].legs;
                for (int i = 0; i < legs.length; i++) {
                    Step step = new Step();
                    // Each leg becomes one row with its distance and duration. For the ride row,
                    // stationName is the rent station and html_instructions the return station;
                    // for walks, html_instructions is the leg's end address.
                    step.distance.value = legs[i].distance.value;
                    step.duration.value = legs[i].duration.value;
                    step.stationName = hasWayPoint && i == 1 ? getBikeStationName(rentStation) : null;
                    step.html_instructions = hasWayPoint && i == 1 ? getBikeStationName(returnStation) : legs[i].end_address;
                    // Without way points, the single leg is shown as a ride.
                    step.travel_mode = !hasWayPoint || i == 1 ? "BIKING" : "WALKING";
                    stepArray.add(step);
                }
                routeDesignAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * A walk before the first ride or after the last one only leads into or out of a station, so
     * it is left out, unless the whole route is one walk between the two stations. A walk between
     * two rides is a transfer: it gets the station names and line colours of both ends.
     */
    private void setMetroSteps(DirectionsRes.Leg leg) {
        // A copy is trimmed, so leg.steps keeps all its steps; the step objects themselves are
        // shared and gain names and colours.
        ArrayList<Step> steps = new ArrayList<>(Arrays.asList(leg.steps));
        // size > 1 keeps at least one step: WALK, SUBWAY, WALK, SUBWAY, WALK becomes SUBWAY, WALK,
        // SUBWAY, and WALK, WALK keeps its last walk.
        while (steps.size() > 1 && steps.get(0).travel_mode.equals("WALKING"))
            steps.remove(0);
        while (steps.size() > 1 && steps.get(steps.size() - 1).travel_mode.equals("WALKING"))
            steps.remove(steps.size() - 1);

        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            if (step.travel_mode.equals("WALKING")) {
                Step previous = i > 0 ? steps.get(i - 1) : null, next = i + 1 < steps.size() ? steps.get(i + 1) : null;
                // A walk with no ride before it starts at the start station's name; one with no
                // ride after it ends at the end station's name.
                step.stationName = previous != null && previous.transit_details != null ? previous.transit_details.arrival_stop.name : startPoint.address;
                step.stationName2 = next != null && next.transit_details != null ? next.transit_details.departure_stop.name : endPoint.address;
                step.lineColor = getLineColor(step.stationName, previous != null && previous.transit_details != null ? getLineID(previous) : startLineID);
                step.lineColor2 = getLineColor(step.stationName2, next != null && next.transit_details != null ? getLineID(next) : endLineID);
            } else {
                step.transit_details.departure_stop.nameEn = getStationNameEn(step.transit_details.departure_stop.name);
                step.transit_details.arrival_stop.nameEn = getStationNameEn(step.transit_details.arrival_stop.name);
            }
            stepArray.add(step);
        }
    }

    private String getLineID(Step step) {
        // The step's short name is first mapped to a line name, then to a line ID.
        return MetroBackgroundSelect.getLineID(PTXArray.getMetroLineName(step.transit_details.line.short_name));
    }

    /**
     * The colour of the station's line, or of its first line when the line is not known.
     */
    private String getLineColor(String stationName, String lineID) {
        // Example: a transfer station on lines A and B asked for B returns B's colour; asked for a
        // line it is not on, it returns A's, the first listed. A name not in the list gives null.
        String color = null;
        for (Station station : stationArrayList) {
            if (station.name.Zh_tw.equals(stationName)) {
                if (station.lineID.equals(lineID))
                    return station.lineColor;
                if (color == null)
                    color = station.lineColor;
            }
        }
        return color;
    }

    private String getStationNameEn(String stationName) {
        for (Station station : stationArrayList)
            if (station.name.Zh_tw.equals(stationName))
                return station.name.En;
        // An unknown station keeps its Chinese name.
        return stationName;
    }

    /**
     * The English name of a bus stop from the stored stops, or its own name when it is not there.
     */
    private String getStopNameEn(String stopName) {
        // The name is bound as a query parameter, and try-with-resources closes the cursor on
        // every path.
        try (Cursor cursor = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT name_En FROM stationBus WHERE name = ?", new String[]{stopName})) {
            return cursor.moveToFirst() ? cursor.getString(0) : stopName;
        }
    }

    /**
     * Fills the start and end stations' positions and lines from the station list.
     */
    private void setStationPoint() {
        for (Station station : stationArrayList) {
            // The startLineID null check keeps the first match, so a transfer station takes the
            // line listed first.
            if (station.name.Zh_tw.equals(startPoint.address) && startLineID == null) {
                startPoint.lat = station.position.lat;
                startPoint.lng = station.position.lng;
                startLineID = station.lineID;
            }
            if (station.name.Zh_tw.equals(endPoint.address) && endLineID == null) {
                endPoint.lat = station.position.lat;
                endPoint.lng = station.position.lng;
                endLineID = station.lineID;
            }
        }
    }

    /**
     * Minutes of a bike route: a ride counts a third of its walking time, a walk in full.
     */
    private int getBikeTime(DirectionsRes.Leg[] legs) {
        // Integer division per leg: with way points, walks of 300 s and 240 s and a ride of 900 s
        // give 5 + 4 + 5 = 14 min; without way points, one 1800 s leg gives 10.
        int time = 0;
        for (int i = 0; i < legs.length; i++)
            time += legs[i].duration.value / (hasWayPoint && i != 1 ? 60 : 180);
        return time;
    }

    private String setTimeFormat(int time) {
        // Same scale as the route list: 1500 minutes gives 1 day 1 hour 0 min.
        int hour = time / 60;
        if (hour >= 24)
            return getString(R.string.unit_day_hour_mins, hour / 24, hour % 24, time % 60);
        else if (time >= 60)
            return getString(R.string.unit_hour_mins, hour, time % 60);
        else
            return getString(R.string.unit_mins, time);
    }

    /** 腳踏車 - 起點附近站點 */
    private void doStationBike() {
        StationBikeReq req = new StationBikeReq();
        // The reply arrives in update as StationBikeRes.
        req.mode = 0;
        req.lat = startPoint.lat;
        req.lng = startPoint.lng;
        DataManager.getInstance().updateStationBikeData(req);
    }

    /**
     * The station nearest the point with a bike to rent (isRent) or a free dock, or null.
     */
    private StationBikeRes.Result getBikeStation(StationBikeRes.Result[] stations, Point point, boolean isRent) {
        StationBikeRes.Result nearest = null;
        float[] distance = new float[1];
        float min = Float.MAX_VALUE;
        // Stations with no bike, or with no free dock, are skipped. Because the comparison is
        // strict, a tie keeps the station met first.
        for (StationBikeRes.Result station : stations) {
            if ((isRent ? station.availableRent : station.availableReturn) < 1)
                continue;
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(point.lat, point.lng, station.position.lat, station.position.lng, distance);
            if (distance[0] < min) {
                min = distance[0];
                nearest = station;
            }
        }
        return nearest;
    }

    private String getBikeStationName(StationBikeRes.Result station) {
        // English name for any language without "zh".
        return !language.contains("zh") ? station.name.En : station.name.Zh_tw;
    }

    /** 捷運 - 取得捷運站起迄站明細資料 function */
    void doStationMetroDetail(int position) {
        // 路線名稱,上車站名,下車站名,上車站經緯度,下車站經緯度
        StationMetroDetailReq stationMetroDetailReq = new StationMetroDetailReq();
        // One comma-joined string per ride: line short name, boarding and alighting stop names,
        // then their coordinates. The reply arrives in update as StationMetroDetailRes.
        stationMetroDetailReq.routes = new String[]{stepArray.get(position).transit_details.line.short_name + "," + stepArray.get(position).transit_details.departure_stop.name + ","
                + stepArray.get(position).transit_details.arrival_stop.name + "," + stepArray.get(position).transit_details.departure_stop.location.lat + ","
                + stepArray.get(position).transit_details.departure_stop.location.lng + "," + stepArray.get(position).transit_details.arrival_stop.location.lat + ","
                + stepArray.get(position).transit_details.arrival_stop.location.lng
        };
        DataManager.getInstance().updateStationMetroDetailData(stationMetroDetailReq);
    }

    /**
     * The stations of a ride, from boarding to alighting, in the list dialog.
     */
    private void showThroughStationDialog(StationMetroDetailRes.Result result) {
        // The dialog opens with no items, and the returned list is then given the station adapter.
        ListView listView = DialogManager.getInstance().showList(mActivity, new String[0]);
        listView.setAdapter(new MRTThroughStationAdapter(mActivity, new ArrayList<>(Arrays.asList(result.stops))));
    }

    /** 公車 - 各段公車的路線班次資訊 */
    private void doRouteBusDetail() {
        // 路線名稱,上車站名,下車站名,上車站經緯度,下車站經緯度
        busDetailPosition = routePosition;
        RouteBusDetailReq routeBusDetailReq = new RouteBusDetailReq();
        // One entry per bus row, in row order, so result i belongs to row i.
        routeBusDetailReq.routes = new String[stepArray.size()];
        for (int i = 0; i < stepArray.size(); i++) {
            Step.Transit_Detail detail = stepArray.get(i).transit_details;
            routeBusDetailReq.routes[i] = detail.line.short_name + "," + detail.departure_stop.name + "," + detail.arrival_stop.name + ","
                    + detail.departure_stop.location.lat + "," + detail.departure_stop.location.lng + ","
                    + detail.arrival_stop.location.lat + "," + detail.arrival_stop.location.lng;
        }
        // The reply arrives in update as RouteBusDetailRes and is kept only if routePosition still
        // equals busDetailPosition.
        DataManager.getInstance().updateRouteBusDetailData(routeBusDetailReq);
    }

    /**
     * The buses due at the boarding and at the alighting stop of bus row idx. The nearest bus at
     * the boarding stop gives the row its status; the buses on their way are kept for the row's
     * dialog, nearest first at each stop.
     */
    private void doBusEstimatedTimeOfArrival(int idx) {
        // The first and last of route.stops are taken as the boarding and alighting stops.
        RouteBusDetailRes.Result route = routeBusDetailRes.results[idx];
        // Region 0 uses the intercity path; other regions pick the city by index from City_En.
        String path = route.region == 0 ? "Bus/EstimatedTimeOfArrival/InterCity" : "Bus/EstimatedTimeOfArrival/City/" + PTXArray.City_En[route.region];
        String boardingStop = route.stops[0], alightingStop = route.stops[route.stops.length - 1];
        // One request covers both stops.
        String filter = "StopUID eq '" + boardingStop + "' or StopUID eq '" + alightingStop + "'";
        String select = "RouteUID,StopUID,EstimateTime,StopStatus,UpdateTime,StopName,Direction,PlateNumb";

        // The row's step is captured so the reply can check that the row still holds the same
        // object.
        Step step = stepArray.get(idx);
        PTXGet.getInstance().get(path, select, filter, false, result -> {
            // A reply for a route that is no longer shown is dropped.
            if (!isAdded() || idx >= stepArray.size() || stepArray.get(idx) != step)
                return;
            ArrayList<BusPassingStation> getOnList = new ArrayList<>(), getOffList = new ArrayList<>();
            int status = 0, nearest = -1;
            if (!result.equals(PTXGet.EMPTY)) {
                // Wrapping the array as result lets Gson fill res.result.
                BusEstimatedTimeOfArrivalRes res = new Gson().fromJson("{result:" + result + "}", BusEstimatedTimeOfArrivalRes.class);
                for (BusEstimatedTimeOfArrivalResult eta : res.result) {
                    // Entries for other routes, or for the other direction at the same stop, are
                    // skipped; Direction is compared as text.
                    if (!route.routeID.equals(eta.RouteUID) || !String.valueOf(route.direction).equals(eta.Direction))
                        continue;
                    boolean isGetOn = eta.StopUID.equals(boardingStop);
                    // Status 0 with an estimate means a bus is on its way to the stop.
                    if (eta.StopStatus == 0 && eta.EstimateTime >= 0) {
                        BusPassingStation station = new BusPassingStation();
                        station.name = isGetOn ? step.transit_details.departure_stop.name : step.transit_details.arrival_stop.name;
                        station.isGetOn = isGetOn;
                        station.licensePlate = eta.PlateNumb != null ? eta.PlateNumb : "";
                        station.distance = eta.EstimateTime;
                        (isGetOn ? getOnList : getOffList).add(station);
                        // nearest keeps the smallest estimate at the boarding stop: estimates of
                        // 300 and 120 leave 120.
                        if (isGetOn && (nearest < 0 || eta.EstimateTime < nearest))
                            nearest = eta.EstimateTime;
                    } else if (isGetOn && status == 0) {
                        status = eta.StopStatus;
                    }
                }
            }
            // The estimate is stored in distance, so each list is ordered by time to arrival, and
            // boarding buses come before alighting ones.
            Collections.sort(getOnList, (o1, o2) -> Float.compare(o1.distance, o2.distance));
            Collections.sort(getOffList, (o1, o2) -> Float.compare(o1.distance, o2.distance));
            getOnList.addAll(getOffList);
            busPassingMap.put(idx, getOnList);

            // 5 shows the waiting time in seconds, the other values the status text.
            step.stopStatus = nearest >= 0 ? 5 : status;
            // time is -1 when no bus is on its way.
            step.time = nearest;
            busRouteDesignAdapter.notifyDataSetChanged();
        });
    }

    private void showBusPassingDialog(int idx) {
        // Rows whose reply hasn't come, or had no bus on its way, show no info instead of an empty
        // dialog.
        if (busPassingMap.get(idx) == null || busPassingMap.get(idx).size() < 1) {
            Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            return;
        }
        ListView listView = DialogManager.getInstance().showList(mActivity, new String[0]);
        BusPassingStationAdapter adapter = new BusPassingStationAdapter(mActivity, busPassingMap.get(idx));
        // Tapping a bus closes the list and opens the route map at that bus's side, boarding or
        // alighting.
        adapter.setAdapterListener((isGetOn, position) -> {
            DialogManager.getInstance().cancelDialog();
            changeToBusRouteMapActivity(idx, isGetOn);
        });
        listView.setAdapter(adapter);
    }

    /**
     * Opens the bus route map at the boarding (isStart) or alighting stop of bus row idx. The stop
     * picked there comes back with result code 101.
     */
    private void changeToBusRouteMapActivity(int idx, boolean isStart) {
        // Without details for this row, for example before the detail reply, nothing opens.
        if (routeBusDetailRes == null || routeBusDetailRes.results == null || idx >= routeBusDetailRes.results.length) {
            Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            return;
        }
        RouteBusDetailRes.Result route = routeBusDetailRes.results[idx];
        String path = route.region == 0 ? "Bus/StopOfRoute/InterCity" : "Bus/StopOfRoute/City/" + PTXArray.City_En[route.region];
        // The route's stops are fetched again each time the map is opened.
        PTXGet.getInstance().get(path, "RouteUID,Direction,Stops", "RouteUID eq '" + route.routeID + "'", false, result -> {
            if (!isAdded())
                return;
            if (result.equals(PTXGet.EMPTY)) {
                Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Each direction keeps only its first object: an object is removed when any
                // earlier one has the same Direction, so directions 0, 1, 0, 1 leave 0, 1.
                JSONArray busJSONArray = new JSONArray(result);
                // 移除重複內容
                for (int i = busJSONArray.length() - 1; i >= 0; i--)
                    for (int j = i - 1; j >= 0; j--)
                        if (busJSONArray.getJSONObject(i).getString("Direction").equals(busJSONArray.getJSONObject(j).getString("Direction"))) {
                            busJSONArray.remove(i);
                            break;
                        }

                Bundle bundle = new Bundle();
                bundle.putString("routeID", route.routeID);
                bundle.putString("routeName", route.name.Zh_tw);
                bundle.putString("routeNameEn", route.name.En);
                bundle.putInt("region", route.region);
                // stopID is the tapped end of the ride and stopID2 the other end.
                bundle.putString("stopID", isStart ? route.stops[0] : route.stops[route.stops.length - 1]);
                bundle.putString("stopID2", isStart ? route.stops[route.stops.length - 1] : route.stops[0]);
                bundle.putBoolean("isBusRouteSearch", true);
                // direction is true for Direction 0.
                bundle.putBoolean("direction", route.direction == 0);
                bundle.putString("StopOfRouteRes", busJSONArray.toString());
                Intent intent = new Intent(mActivity, BusRouteMapActivity.class);
                intent.putExtras(bundle);
                // Request code 100 is shared with the station map; the result code tells the two
                // apart.
                startActivityForResult(intent, 100);
            } catch (Exception e) {
                Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bike routes open as a whole (type 2); MRT and bus routes open as the selected route alone
     * (type 0).
     */
    private void changeToRouteMapActivity() {
        // Nothing opens before a route has arrived.
        if (routeJsonArray.length() < 1)
            return;
        Bundle bundle = new Bundle();
        try {
            if (type == 2) {
                bundle.putInt("type", 2);
                bundle.putBoolean("hasWayPoint", hasWayPoint);
                bundle.putString("routeJsonArray", routeJsonArray.toString());
            } else {
                bundle.putInt("type", 0);
                // routePosition picks the JSON object that matches the shown route.
                bundle.putString("routeJsonArray", routeJsonArray.getJSONObject(routePosition).toString());
            }
        } catch (Exception ignore) {
            return;
        }
        startActivity(new Intent(mActivity, RouteMapActivity.class).putExtras(bundle));
    }

    /**
     * The walk between the start (direction) and the rent station, or between the return station
     * and the end, on its own map.
     */
    private void changeToRouteSearchMapActivity(boolean direction) {
        // direction true means the walk from the start to the rent station.
        Point point = direction ? startPoint : endPoint;
        StationBikeRes.Result station = direction ? rentStation : returnStation;
        Bundle bundle = new Bundle();
        bundle.putDouble("Lat", point.lat);
        bundle.putDouble("Lng", point.lng);
        bundle.putDouble("bike_Lat", station.position.lat);
        bundle.putDouble("bike_Lng", station.position.lng);
        bundle.putBoolean("direction", direction);
        bundle.putString("stationName", getBikeStationName(station));
        startActivity(new Intent(mActivity, RouteSearchMapActivity.class).putExtras(bundle));
    }

    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        // The login screen opens inside BNContentActivity, chosen by the FragmentType enum.
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Mode 1 records a search, 3 adds a favourite and 4 removes it; the whole start and end points
     * are sent.
     */
    private void doRouteRecordUpdate(int mode) {
        RouteRecordUpdateReq req = new RouteRecordUpdateReq();
        req.type = type;
        req.region = region;
        req.mode = mode;
        req.startPoint = startPoint;
        req.endPoint = endPoint;
        DataManager.getInstance().updateRouteRecordUpdateData(req);
    }

    /**
     * 100 is a station picked on StationMapActivity, 101 a stop picked on BusRouteMapActivity; the
     * host activity hands the latest one back when this screen is left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both maps use request code 100; result code 100 is a station, 101 a bus stop, and any
        // other code is ignored.
        if (requestCode == 100 && data != null) {
            if (resultCode == 100)
                mrtClickedStation = data.getExtras();
            else if (resultCode == 101)
                busClickedStation = data.getExtras();
        }
    }

    public Bundle getMRTClickedStation() {
        return mrtClickedStation;
    }

    public Bundle getBusClickedStation() {
        return busClickedStation;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the first station list counts, and only for MRT; it starts the route search.
        if (arg instanceof StationMetroRes && type == 1 && stationArrayList.isEmpty()) {
            StationMetroRes res = (StationMetroRes) arg;
            // A failed reply starts no search.
            if (res.status == 0)
                mActivity.runOnUiThread(() -> {
                    for (StationMetroRes.Result result : res.results) {
                        // Stations of other regions are left out.
                        if (result.region != region)
                            continue;
                        for (StationMetroRes.Line line : result.line)
                            for (Station station : line.stations) {
                                // Line data is copied onto each station, so a station listed under
                                // two lines becomes two entries.
                                station.lineID = line.lineID;
                                station.lineColor = line.lineColor;
                                station.region = result.region;
                                stationArrayList.add(station);
                            }
                    }
                    setStationPoint();
                    doDirection();
                });
        } else if (arg instanceof StationBikeRes && type == 2 && directionsRes == null) {
            // Handled only for bike, and only before a route has been parsed.
            StationBikeRes res = (StationBikeRes) arg;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0 && res.results != null) {
                    rentStation = getBikeStation(res.results, startPoint, true);
                    returnStation = getBikeStation(res.results, endPoint, false);
                    // One station for both ends leaves nothing to ride.
                    hasWayPoint = rentStation != null && returnStation != null && rentStation != returnStation;
                }
                // The search runs even when the reply failed or no stations qualify; it is then
                // one ride from start to end.
                doDirection();
            });
        } else if (arg instanceof StationMetroDetailRes && type == 1) {
            StationMetroDetailRes res = (StationMetroDetailRes) arg;
            mActivity.runOnUiThread(() -> {
                // isCall is cleared on every reply, so a station can be tapped again.
                isCall = false;
                if (res.status == 0 && res.results != null && res.results.length > 0 && res.results[0].stops != null)
                    showThroughStationDialog(res.results[0]);
                else
                    Toast.makeText(mActivity, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            });
        } else if (arg instanceof RouteBusDetailRes && type == 5) {
            RouteBusDetailRes res = (RouteBusDetailRes) arg;
            mActivity.runOnUiThread(() -> {
                // A reply for a route the user has switched away from is dropped.
                if (busDetailPosition != routePosition)
                    return;
                if (res.status == 0 && res.results != null) {
                    routeBusDetailRes = res;
                    for (int i = 0; i < res.results.length && i < stepArray.size(); i++)
                        if (res.results[i].stops != null && res.results[i].stops.length > 0)
                            doBusEstimatedTimeOfArrival(i);
                } else {
                    // On failure, every row leaves the loading state -1 for status 0.
                    for (Step step : stepArray)
                        step.stopStatus = 0;
                    busRouteDesignAdapter.notifyDataSetChanged();
                }
            });
        } else if (arg instanceof RouteRecordRes) {
            RouteRecordRes res = (RouteRecordRes) arg;
            // This loop runs on whatever thread calls update; only the icon change is posted to
            // the UI thread.
            if (res.status == 0 && res.mode == 2 && res.type == type && isFirst) {
                // Only the first favourites list sets the icon; replies to later changes do not.
                isFirst = false;
                for (RouteRecordRes.Result item : res.results)
                    if (startPoint.address.equals(item.startPoint.address) && endPoint.address.equals(item.endPoint.address)) {
                        isLove = true;
                        mActivity.runOnUiThread(() -> img_love.setImageResource(R.drawable.transport_love_icon3));
                        break;
                    }
            }
        }
    }
}

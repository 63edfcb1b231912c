/*
 * Shows one or more planned routes, parsed from a Directions-style JSON string in the launching
 * intent, as coloured polylines and pins on a Google map and as a step list below it. onCreate
 * sorts the routes by the chosen preference and fills the list with listCreate; when the map is
 * ready, addRoute and setMarker draw from the shared stepArray, and the A–D buttons call setRoute
 * to rebuild stepArray for another route. Tapping a transit row stores stepPosition and asks
 * DataManager for bus, metro or station data. Those replies reach update(), which chains to PTXGet
 * queries and drives one shared CountDownTimer that keeps the arrival label current.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.Transport.RouteDesignAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailReq;
import com.RenreTia.Ride.DataType.RouteBusDetail.RouteBusDetailRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalRes;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroLiveBoard;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailReq;
import com.RenreTia.Ride.DataType.Transport.Metro.StationMetroDetailRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyTimetableStationRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Implements Observer so DataManager can deliver bus detail, route record, station record and
 * metro detail responses to update(). The bus and route-record branches there change views through
 * runOnUiThread.
 */
public class RouteMapActivity extends BaseActivity implements Observer {
    private MapFragment mFragment;
    /**
     * Assigned only inside the getMapAsync callback, so it is null until the map is ready;
     * onDestroy checks for null before touching it.
     */
    private GoogleMap mMap;
    private TextView tv_stopName, tv_time, tv_arrow, tv_totalTime, tv_periodTime;
    private Button btn_routeA, btn_routeB, btn_routeC, btn_routeD;
    private ImageView img_love, img_location;
    /**
     * Holds every parsed route after sorting, so index 0 is the preferred one. setMarker,
     * doRouteRecordUpdate, the favourite check in update() and the train-direction tests all read
     * routes[0]; only setRoute and the list click use routePosition.
     */
    private DirectionsRes directionsRes;
    /**
     * Updated by the LocationGetManager callback and null until the first fix arrives; the locate
     * button toasts in that case.
     */
    private Location myLocation;
    private LocationManager locationMgr;
    private RouteBusDetailRes routeBusDetailRes;
    private StationRecordRes stationRecordRes;
    private StationMetroDetailRes stationMetroDetailRes;
    private DailyStationTimetableTrainDateRes dailyStationTimetableTrainDateRes;
    private DailyTimetableStationRes dailyTimetableStationRes;
    /**
     * Cache of metro timetables keyed as "lineID,stationNameZh". Each entry carries the index of
     * the next departure found so far, so refreshMetroTimeTable resumes its scan from there.
     * Created lazily and cleared on every SUBWAY or TRAM row tap.
     */
    private Map<String, MetroStationTimeTable> metroTimeTable;
    /**
     * Shared Calendar used by the bus ETA parsing and the train timer; the metro and timetable
     * methods declare their own local Calendar instead.
     */
    private Calendar c;
    private RouteDesignAdapter routeDesignAdapter;
    /**
     * An empty userID means no user is logged in. It is refreshed in onStart and checked before
     * favourite actions.
     */
    private String language, userID = "";
    /**
     * The only live-update timer. Every method that starts one cancels the previous timer first,
     * so at most one bus, metro or train refresh loop runs at a time.
     */
    private CountDownTimer countDownTimer;
    /**
     * Stop-of-route data for the selected bus line, kept to at most one entry per Direction. It is
     * passed as a string to BusRouteMapActivity, and directToStop refuses to navigate while it is
     * null.
     */
    private JSONArray busJSONArray;
    private ListView route_list;
    /**
     * stepArray is the flattened step list of the displayed route and is what addRoute draws.
     * customArray holds the one-row-per-leg summary that the list shows for types 2 and 3.
     */
    private ArrayList<Step> stepArray = new ArrayList<>(), customArray;
    /**
     * hasWayPoint means the route has three legs, the middle one ridden by bike. isLove mirrors
     * the heart icon. While isSave is false, station-record replies of types 1, 3 and 4 do not
     * replace stationRecordRes; a SUBWAY, TRAM or train row tap sets it true again.
     */
    private boolean hasWayPoint = false, isLove, isSave = true;
    /**
     * type 0 means the intent carries a single route object; 2 and 3 switch the list to
     * customArray. stopStatus holds the bus API status 0–4, or 5 when a countdown estimate exists.
     * estimatedTimeOfArrival is in seconds. Year to Second are scratch fields for parsed
     * timestamps.
     */
    private int routePosition, type = 0, lineWidth = 50, stepPosition, Day, Year, Month, Hour, Minute, Second, stopStatus, estimatedTimeOfArrival;
    /**
     * Scratch millisecond values for "now" and a parsed update or arrival time; their difference
     * gives the age of data or the time to arrival.
     */
    private long currentTimeInMillis, timeInMillis;

    /** 點擊站名 - 切換公車路線/站點地圖頁面 */
    private View.OnClickListener directToStop = v -> {
        // Acts on the row tapped last (stepPosition) and on whatever detail reply arrived for it.
        // Walking and driving steps carry no transit_details, so they are filtered out before the
        // vehicle type is read.
        if (!stepArray.get(stepPosition).travel_mode.equals("WALKING") && !stepArray.get(stepPosition).travel_mode.equals("DRIVING")) {
            switch (stepArray.get(stepPosition).transit_details.line.vehicle.type) {
                case "BUS": {
                    Bundle bundle = new Bundle();

                    // Navigation needs a bus detail result with stops and a stop-of-route array
                    // already fetched by doBusStopOfRoute. If any of these is missing, only a "no
                    // info" toast is shown.
                    if (routeBusDetailRes.results != null && routeBusDetailRes.results.length > 0 && routeBusDetailRes.results[0].stops.length > 0 && busJSONArray != null) {
                        bundle.putString("routeID", routeBusDetailRes.results[0].routeID);
                        bundle.putString("routeName", routeBusDetailRes.results[0].name.Zh_tw);
                        bundle.putString("routeNameEn", routeBusDetailRes.results[0].name.En);
                        bundle.putInt("region", routeBusDetailRes.results[0].region);

                        // The first and last stop IDs of the result go in as stopID and stopID2
                        // only when there are at least two stops.
                        if (routeBusDetailRes.results[0].stops.length > 1) {
                            bundle.putString("stopID", routeBusDetailRes.results[0].stops[0]);
                            bundle.putString("stopID2", routeBusDetailRes.results[0].stops[routeBusDetailRes.results[0].stops.length - 1]);
                        }

                        bundle.putString("StopOfRouteRes", busJSONArray.toString());

                        // 取得路線描述
                        try (Cursor cursor = DataManager.getInstance().getSQLiteDatabase().rawQuery("SELECT description FROM routeBus WHERE routeID LIKE ?", new String[]{routeBusDetailRes.results[0].routeID})) {
                            // LIKE with a value that has no wildcard acts as a case-insensitive
                            // match on routeID. Only the first row's description is used, and
                            // try-with-resources closes the cursor.
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                bundle.putString("description", cursor.getString(0));
                            }
                        }

                        changeToBusRouteMapActivity(bundle);
                    } else
                        Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
                    break;
                }
                case "SUBWAY":
                    if (stationRecordRes != null) {
                        // Looks for the station record whose Chinese name equals the departure
                        // stop name after filterString normalises it. The first match navigates
                        // and returns; if nothing matches, the click does nothing.
                        for (int i = 0; i < stationRecordRes.results.length; i++)
                            if (filterString(stepArray.get(stepPosition).transit_details.departure_stop.name).equals(stationRecordRes.results[i].name.Zh_tw)) {
                                // Blocks later station-record replies from replacing the record
                                // used to build this bundle.
                                isSave = false;

                                Bundle bundle = new Bundle();
                                bundle.putInt("type", stationRecordRes.type);
                                bundle.putInt("region", stationRecordRes.results[i].region);
                                bundle.putString("stationID", stationRecordRes.results[i].stationID);
                                bundle.putString("stationName", stationRecordRes.results[i].name.Zh_tw);
                                bundle.putString("stationNameEn", stationRecordRes.results[i].name.En);
                                bundle.putString("address", stationRecordRes.results[i].address);
                                bundle.putDouble("Lat", stationRecordRes.results[i].position.lat);
                                bundle.putDouble("Lng", stationRecordRes.results[i].position.lng);

                                String headSign = filterHeadSign(stepArray.get(stepPosition).transit_details.headsign);
                                // Reads the first metro detail result, so a StationMetroDetailRes
                                // must have arrived for this step before the stop label is
                                // clicked.
                                String endStationID = stationMetroDetailRes.results[0].endStation.stationID;

                                // 往蘆洲或迴龍，且迄站編號(O 後兩碼) <= 12
                                boolean isTwoLine = (headSign.contains("蘆洲站") || headSign.contains("迴龍站"))
                                        && Integer.parseInt(endStationID.substring(endStationID.indexOf("O") + 1, endStationID.indexOf("O") + 3)) <= 12;

                                bundle.putString("headSign", headSign);
                                bundle.putBoolean("isTwoLine", isTwoLine);
                                bundle.putBoolean("isRouteMap", true);
                                changeToStationMapActivity(bundle);
                                return;
                            }
                    } else
                        Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
                    break;
                // Same lookup and bundle as SUBWAY, but the headsign is passed without the
                // isTwoLine test.
                case "TRAM":
                    if (stationRecordRes != null) {
                        for (int i = 0; i < stationRecordRes.results.length; i++)
                            if (filterString(stepArray.get(stepPosition).transit_details.departure_stop.name).equals(stationRecordRes.results[i].name.Zh_tw)) {
                                isSave = false;

                                Bundle bundle = new Bundle();
                                bundle.putInt("type", stationRecordRes.type);
                                bundle.putInt("region", stationRecordRes.results[i].region);
                                bundle.putString("stationID", stationRecordRes.results[i].stationID);
                                bundle.putString("stationName", stationRecordRes.results[i].name.Zh_tw);
                                bundle.putString("stationNameEn", stationRecordRes.results[i].name.En);
                                bundle.putString("address", stationRecordRes.results[i].address);
                                bundle.putDouble("Lat", stationRecordRes.results[i].position.lat);
                                bundle.putDouble("Lng", stationRecordRes.results[i].position.lng);
                                bundle.putString("headSign", filterHeadSign(stepArray.get(stepPosition).transit_details.headsign));
                                bundle.putBoolean("isRouteMap", true);
                                changeToStationMapActivity(bundle);
                                return;
                            }
                    } else
                        Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
                    break;
                // Train stations take the first entry of the location-based station query made on
                // row tap (up to 10 nearby stations) without matching by name.
                case "HIGH_SPEED_TRAIN":
                case "LONG_DISTANCE_TRAIN": {
                    isSave = false;

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", stationRecordRes.type);
                    bundle.putInt("region", stationRecordRes.results[0].region);
                    bundle.putString("stationID", stationRecordRes.results[0].stationID);
                    bundle.putString("stationName", stationRecordRes.results[0].name.Zh_tw);
                    bundle.putString("address", stationRecordRes.results[0].address);
                    bundle.putDouble("Lat", stationRecordRes.results[0].position.lat);
                    bundle.putDouble("Lng", stationRecordRes.results[0].position.lng);
                    changeToStationMapActivity(bundle);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);

        // java.util.Observable ignores an observer that is already registered, so the repeated
        // adds in onCreate, onStart and onResume leave a single registration.
        DataManager.getInstance().addObserver(this);        // 增加路線規劃資料監聽

        setActionBar();         // ActionBar 設定 function
        findView();             // 宣告元件
        setListen();            // 設定監聽

        // If reading the stored language throws, "zh" is used, which makes setPeriodFormat return
        // departure and arrival times unchanged.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }

        // Scales stroke width to the screen: a width of 1080 px gives 43, and addRoute draws
        // polylines at half that, 21 px.
        lineWidth = getResources().getDisplayMetrics().widthPixels / 25;

        // 取得 intent bundle
        try {
            // Any exception raised while parsing extras or laying out the first route is caught
            // and ignored at the end of this block.
            if (getIntent().getExtras() != null) {
                // preference 0 sorts by total time, 1 by number of non-walking steps and 2 by
                // walking time. position -1 keeps route 0 selected.
                int preference = getIntent().getExtras().getInt("preference", 0), position = getIntent().getExtras().getInt("position", -1);
                type = getIntent().getExtras().getInt("type", 0);
                hasWayPoint = getIntent().getExtras().getBoolean("hasWayPoint", false);

                // For type 0 the extra is a single route object, so it is wrapped in brackets.
                // Either way the array is then wrapped as {"routes": …} to match DirectionsRes for
                // Gson.
                JSONArray jsonArray = type != 0 ? new JSONArray(getIntent().getExtras().getString("routeJsonArray")) : new JSONArray("[" + getIntent().getExtras().getString("routeJsonArray") + "]");
                directionsRes = new Gson().fromJson("{\"routes\":" + jsonArray.toString() + "}", DirectionsRes.class);

                // 路線規劃首頁 - 路線偏好
                if (preference == 0)
                    Arrays.sort(directionsRes.routes, new totalTimeComparator());
                else if (preference == 1)
                    Arrays.sort(directionsRes.routes, new transferTimesComparator());
                else if (preference == 2)
                    Arrays.sort(directionsRes.routes, new walkTimeComparator());

                // 顯示路線規劃選項按鈕
                switch (directionsRes.routes.length) {
                    // The cases fall through. One route hides B, C and D; two hides C and D; three
                    // hides D; four or more leaves all buttons visible.
                    case 1:
                        btn_routeB.setVisibility(View.GONE);
                    case 2:
                        btn_routeC.setVisibility(View.GONE);
                    case 3:
                        btn_routeD.setVisibility(View.GONE);
                }

                // Only type 2 computes totalTime from leg durations; every other type takes the
                // label from leg 0 on the next lines.
                int totalTime = 0;

                if (type == 2)
                    if (hasWayPoint)
                        totalTime = (directionsRes.routes[0].legs[0].duration.value / 60) + (directionsRes.routes[0].legs[1].duration.value / 180 + (directionsRes.routes[0].legs[2].duration.value / 60));
                    else
                        totalTime = directionsRes.routes[0].legs[0].duration.value / 180;

                // For types other than 2, seconds are rounded to whole minutes before formatting.
                // For example, 125 s → 2.08 → 2 minutes, and 5430 s → 90.5 → 91, shown as 1 h 31
                // min.
                tv_totalTime.setText(type == 2 ? setTimeFormat(totalTime) : setTimeFormat(Math.round(directionsRes.routes[0].legs[0].duration.value / (float) 60)));
                // departure_time is present only on transit results; when it is, arrival_time is
                // read as well.
                if (directionsRes.routes[0].legs[0].departure_time != null)
                    tv_periodTime.setText(setPeriodFormat(directionsRes.routes[0].legs[0].departure_time.text) + " - " + setPeriodFormat(directionsRes.routes[0].legs[0].arrival_time.text));
                // Fills stepArray and the list. It must run before the map callback, because
                // addRoute and setMarker draw from stepArray.
                listCreate();

                // A caller-supplied position selects that route right away, the same as pressing
                // its button.
                if (position != -1)
                    setRoute(position);
            }
        } catch (Exception ignore) {
        }

        // 取得地圖
        mFragment.getMapAsync(googleMap -> {
            // From here on, drawing is possible: initMap moves the camera, then polylines and pins
            // are added for the route already loaded into stepArray.
            mMap = googleMap;
            initMap();

            // Used only by the locate button to check whether the network location provider is
            // enabled.
            locationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);

            // 繪製線段
            addRoute();
            setMarker();

            // 取得當前位置
            LocationGetManager.getInstance().startMyLocationGet(this, location -> myLocation = location);

            // 移動至當前位置
            img_location.setOnClickListener(v -> {
                // When the network provider is off, DialogManager asks the user to enable
                // location. When it is on but no fix has arrived yet, a toast is shown instead of
                // moving the camera.
                if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (myLocation != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                    else
                        Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
                } else
                    DialogManager.getInstance().askLocation(this);
            });
        });
    }

    /**
     * Takes minutes. For example, 130 → 2 h 10 min, and 1505 → hour 25 → 1 day 1 h 5 min. Values
     * under 60 show minutes only.
     */
    private String setTimeFormat(int time) {
        int hour = time / 60;

        if (hour >= 24)
            return getString(R.string.unit_day_hour_mins, hour / 24, hour % 24, time % 60);
        else if (time >= 60)
            return getString(R.string.unit_hour_mins, hour, time % 60);
        else
            return getString(R.string.unit_mins, time);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers again because onStop removed this observer.
        DataManager.getInstance().addObserver(this);        // 增加路線規劃資料監聽
        // When logged in, and unless DataManager.getRouteRecord(0, 2) returns true, doRouteRecord
        // requests the saved routes. update() compares the reply with this route to set the heart
        // icon.
        userID = DataManager.getInstance().getUserId();     // 取得 user ID

        // 登入狀態 - 取得 路線紀錄查詢 API
        if (!userID.equals("") && !DataManager.getInstance().getRouteRecord(0, 2))
            doRouteRecord();
    }

    private void initMap() {
        // 設定 Google map 顯示選項
        mMap.setMyLocationEnabled(true);
        // Uses the platform my-location layer, which needs location permission already granted.
        // The built-in button is hidden because img_location provides its own locate action.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // Fits the camera to route 0's start and end. With a waypoint, hasWayPoint passes isFirst,
        // so the ends of legs 1 and 2 are added to the bounds. Without both endpoints, a fixed
        // coordinate at zoom 15 is used.
        if (directionsRes.routes[0].legs[0].start_location != null && directionsRes.routes[0].legs[0].end_location != null)
            showMapAnimateCamera(new LatLng(directionsRes.routes[0].legs[0].start_location.lat, directionsRes.routes[0].legs[0].start_location.lng),
                    new LatLng(directionsRes.routes[0].legs[0].end_location.lat, directionsRes.routes[0].legs[0].end_location.lng), hasWayPoint);
        else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.047503, 121.517047), 15));
    }

    /** ActionBar 設定 function */
    private void setActionBar() {
        setTitle(getString(R.string.route_plan));
        setBack(true);

        // Adds the heart icon to action-bar slot 2 through setButton from BaseActivity. The
        // outline image means "not saved".
        img_love = setButton(2, R.drawable.transport_love_icon2);
        // Without a login, the click opens the login screen instead of changing favourites.
        img_love.setOnClickListener(v -> {
            if (userID.equals(""))
                switchToLoginFragment();
            else {
                // Mode 4 asks DataManager to remove this start/end pair from saved routes, and
                // mode 3 to add it. The icon and toast change at once, without waiting for a
                // reply.
                if (isLove) {   // 取消收藏
                    doRouteRecordUpdate(4);
                    img_love.setImageResource(R.drawable.transport_love_icon2);
                    Toast.makeText(this, getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
                } else {        // 收藏
                    doRouteRecordUpdate(3);
                    img_love.setImageResource(R.drawable.transport_love_icon3);
                    Toast.makeText(this, getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
                }
            }

            // Flips the flag at the end of every click, after the branch above has read its old
            // value.
            isLove ^= true;
        });
    }

    /** 宣告元件 */
    private void findView() {
        // The map lives in a framework MapFragment declared in the layout, so it is found through
        // getFragmentManager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        tv_stopName = (TextView) findViewById(R.id.tv_stopName);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_arrow = (TextView) findViewById(R.id.tv_arrow);
        tv_totalTime = (TextView) findViewById(R.id.tv_totalTime);
        tv_periodTime = (TextView) findViewById(R.id.tv_periodTime);
        img_location = (ImageView) findViewById(R.id.img_location);
        route_list = (ListView) findViewById(R.id.route_list);
        btn_routeA = (Button) findViewById(R.id.btn_routeA);
        btn_routeB = (Button) findViewById(R.id.btn_routeB);
        btn_routeC = (Button) findViewById(R.id.btn_routeC);
        btn_routeD = (Button) findViewById(R.id.btn_routeD);
    }

    /** 設定監聽 */
    private void setListen() {
        // All three arrival labels share one handler, so tapping the stop name, time or arrow
        // opens the same stop or station screen.
        tv_stopName.setOnClickListener(directToStop);
        tv_time.setOnClickListener(directToStop);
        tv_arrow.setOnClickListener(directToStop);

        // Each button selects the route at the matching index of the sorted routes array.
        btn_routeA.setOnClickListener(v -> setRoute(0));
        btn_routeB.setOnClickListener(v -> setRoute(1));
        btn_routeC.setOnClickListener(v -> setRoute(2));
        btn_routeD.setOnClickListener(v -> setRoute(3));
    }

    /** 設定路線 function */
    private void setRoute(int position) {
        // Stored for the list click handler, which moves the camera within this route's legs and
        // steps.
        routePosition = position;
        // Hides the arrival labels, since they described a step of the previously shown route.
        tv_stopName.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);
        tv_arrow.setVisibility(View.GONE);
        btn_routeA.setBackgroundResource(R.drawable.rectangle_stroke_blue);
        btn_routeB.setBackgroundResource(R.drawable.rectangle_stroke_blue);
        btn_routeC.setBackgroundResource(R.drawable.rectangle_stroke_blue);
        btn_routeD.setBackgroundResource(R.drawable.rectangle_stroke_blue);

        // Any position other than 0, 1 or 2 highlights button D.
        if (position == 0)
            btn_routeA.setBackgroundResource(R.drawable.rectangle_stroke_orange);
        else if (position == 1)
            btn_routeB.setBackgroundResource(R.drawable.rectangle_stroke_orange);
        else if (position == 2)
            btn_routeC.setBackgroundResource(R.drawable.rectangle_stroke_orange);
        else
            btn_routeD.setBackgroundResource(R.drawable.rectangle_stroke_orange);

        // Uses the same rounding as onCreate: leg 0 duration in seconds divided by 60 and rounded.
        tv_totalTime.setText(setTimeFormat(Math.round(directionsRes.routes[position].legs[0].duration.value / (float) 60)));
        if (directionsRes.routes[position].legs[0].departure_time != null)
            tv_periodTime.setText(setPeriodFormat(directionsRes.routes[position].legs[0].departure_time.text) + " - " + setPeriodFormat(directionsRes.routes[position].legs[0].arrival_time.text));

        // 更新 stepArray
        stepArray.clear();
        // stepArray is rebuilt from routes[position], the same route used by the time labels
        // and the camera. With a waypoint, every step in leg 1 is relabelled BIKING
        // so it draws and lists as a cycling segment.
        if (hasWayPoint) {
            // The BIKING relabel writes into the shared Step objects of directionsRes, so the
            // change persists for later redraws of this route.
            for (int i = 0; i < directionsRes.routes[position].legs.length; i++) {
                if (i == 1)
                    for (int j = 0; j < directionsRes.routes[position].legs[i].steps.length; j++)
                        directionsRes.routes[position].legs[i].steps[j].travel_mode = "BIKING";

                Collections.addAll(stepArray, directionsRes.routes[position].legs[i].steps);
            }
        } else
            Collections.addAll(stepArray, directionsRes.routes[position].legs[0].steps);

        // Clears the selection highlight on whichever list the adapter shows: customArray for
        // types 2 and 3, stepArray otherwise.
        if (type == 2 || type == 3)
            for (int i = 0; i < customArray.size(); i++)
                customArray.get(i).isClick = false;
        else
            for (int i = 0; i < stepArray.size(); i++)
                stepArray.get(i).isClick = false;

        // The adapter keeps a reference to the same list object, so refilling stepArray in place
        // is enough for the list to show the new steps.
        routeDesignAdapter.notifyDataSetChanged();

        // 清除地圖所有標記、路線資訊
        mMap.clear();

        // 繪製線段
        addRoute();
        // addRoute draws the new stepArray after mMap.clear() has removed the old shapes.
        // setMarker places the start and end pins from routes[0].
        setMarker();

        // Fits leg 0 of the chosen route. isFirst is false, so waypoint leg ends are not added
        // even when hasWayPoint is set.
        showMapAnimateCamera(
                new LatLng(directionsRes.routes[position].legs[0].start_location.lat, directionsRes.routes[position].legs[0].start_location.lng),
                new LatLng(directionsRes.routes[position].legs[0].end_location.lat, directionsRes.routes[position].legs[0].end_location.lng), false
        );
    }

    /** 設定時間 format function */
    private String setPeriodFormat(String time) {
        // Chinese-language users see the API text as is. Otherwise the Chinese AM/PM prefix
        // becomes a suffix, for example "上午8:30" → "8:30 AM" and "下午3:05" → "3:05 PM".
        if (language.contains("zh"))
            return time;

        if (time.contains("上午"))
            time = time.replace("上午", "") + " AM";
        else if (time.contains("下午"))
            time = time.replace("下午", "") + " PM";

        return time;
    }

    /** 產生 listView 項目 */
    private void listCreate() {
        // Fills stepArray from route 0 using the same leg flattening and BIKING relabel as
        // setRoute, so the first list and drawing match route A.
        if (hasWayPoint)
            for (int i = 0; i < directionsRes.routes[0].legs.length; i++) {
                if (i == 1)
                    for (int j = 0; j < directionsRes.routes[0].legs[i].steps.length; j++)
                        directionsRes.routes[0].legs[i].steps[j].travel_mode = "BIKING";

                Collections.addAll(stepArray, directionsRes.routes[0].legs[i].steps);
            }
        else
            Collections.addAll(stepArray, directionsRes.routes[0].legs[0].steps);

        // Types 2 and 3 show a summary instead of every step, built as new Step rows in
        // customArray.
        if (type == 2 || type == 3) {
            customArray = new ArrayList<>();

            // Without a waypoint there is one row holding the whole leg's distance, duration and
            // end address. Its mode comes from the first step for type 3, or is forced to BIKING
            // for type 2.
            if (!hasWayPoint) {
                Step step = new Step();

                step.distance.value = directionsRes.routes[0].legs[0].distance.value;
                step.duration.value = directionsRes.routes[0].legs[0].duration.value;
                step.html_instructions = directionsRes.routes[0].legs[0].end_address;
                step.travel_mode = type != 2 ? directionsRes.routes[0].legs[0].steps[0].travel_mode : "BIKING";
                customArray.add(step);
            } else
                for (int i = 0; i < directionsRes.routes[0].legs.length; i++) {
                    Step step = new Step();

                    step.distance.value = directionsRes.routes[0].legs[i].distance.value;
                    step.duration.value = directionsRes.routes[0].legs[i].duration.value;
                    step.stationName = i == 1 ? directionsRes.routes[0].legs[i].start_address : "";
                    step.html_instructions = directionsRes.routes[0].legs[i].end_address;
                    step.travel_mode = i == 1 ? "BIKING" : directionsRes.routes[0].legs[i].steps[0].travel_mode;
                    customArray.add(step);
                }
        }

        // The list adapter is bound to customArray for types 2 and 3 and to stepArray otherwise.
        // setRoute and the click handler rely on this same choice.
        routeDesignAdapter = new RouteDesignAdapter(this, type == 2 || type == 3 ? customArray : stepArray);
        route_list.setAdapter(routeDesignAdapter);

        // Highlights only the tapped row, clearing isClick on all others in the list being shown.
        route_list.setOnItemClickListener((parent, view, position, id) -> {
            if (type == 2 || type == 3) {
                for (int i = 0; i < customArray.size(); i++)
                    customArray.get(i).isClick = false;

                customArray.get(position).isClick = true;
            } else {
                for (int i = 0; i < stepArray.size(); i++)
                    stepArray.get(i).isClick = false;

                stepArray.get(position).isClick = true;
            }

            routeDesignAdapter.notifyDataSetChanged();

            // Stops any running bus, metro or train refresh so it cannot overwrite labels for the
            // newly tapped row.
            if (countDownTimer != null)
                countDownTimer.cancel();

            // Read later by directToStop and by the asynchronous bus and train callbacks, which
            // label the row tapped most recently.
            stepPosition = position;
            tv_stopName.setVisibility(View.GONE);
            tv_time.setVisibility(View.GONE);
            // The labels stay hidden until a reply fills them. For the camera, a type 2 route with
            // a waypoint treats the row as a leg index. Otherwise the row is a step index in leg
            // 0; for types 2 and 3 the end point is the last step of route 0's leg 0, so the view
            // spans the whole leg.
            tv_arrow.setVisibility(View.GONE);

            // 移動畫面
            if (type == 2 && hasWayPoint)
                showMapAnimateCamera(
                        new LatLng(directionsRes.routes[routePosition].legs[position].start_location.lat, directionsRes.routes[routePosition].legs[position].start_location.lng),
                        new LatLng(directionsRes.routes[routePosition].legs[position].end_location.lat, directionsRes.routes[routePosition].legs[position].end_location.lng), false
                );
            else
                showMapAnimateCamera(
                        new LatLng(directionsRes.routes[routePosition].legs[0].steps[position].start_location.lat, directionsRes.routes[routePosition].legs[0].steps[position].start_location.lng),
                        new LatLng(directionsRes.routes[routePosition].legs[0].steps[type == 2 || type == 3 ? directionsRes.routes[0].legs[0].steps.length - 1 : position].end_location.lat,
                                directionsRes.routes[routePosition].legs[0].steps[type == 2 || type == 3 ? directionsRes.routes[0].legs[0].steps.length - 1 : position].end_location.lng), false
                );

            // Live-info requests are made only for transit steps. Walking, driving and biking rows
            // just move the camera.
            if (!stepArray.get(position).travel_mode.equals("WALKING") && !stepArray.get(position).travel_mode.equals("DRIVING") && !stepArray.get(position).travel_mode.equals("BIKING")) {
                // 取得該站的地址或站名
                switch (stepArray.get(position).transit_details.line.vehicle.type) {
                    // Starts the bus chain: doRouteBusDetail → update() → doBusStopOfRoute and
                    // doBusEstimatedTimeOfArrival → setEstimatedTimeTimer.
                    case "BUS":
                        doRouteBusDetail(position);
                        break;
                    case "SUBWAY":
                    case "TRAM":
                        // Resets the timetable cache and allows the next station record to be
                        // stored. It then requests both the metro start/end detail, whose reply
                        // starts the live board, and nearby metro stations for directToStop. The
                        // stop name shows immediately with an empty time.
                        if (metroTimeTable == null)
                            metroTimeTable = new HashMap<>();
                        metroTimeTable.clear();
                        isSave = true;
                        doStationMetroDetail(position);
                        doStationRecord(1, stepArray.get(position).start_location);
                        tv_stopName.setText(stepArray.get(position).transit_details.departure_stop.name + " ▶");
                        tv_time.setText("");
                        tv_arrow.setText("");
                        break;
                    case "HIGH_SPEED_TRAIN":
                    case "LONG_DISTANCE_TRAIN":
                        isSave = true;

                        // An agency name containing "高鐵" selects station type 4; any other train
                        // agency uses type 3. update() later starts doDailyTimetableStation for
                        // either type.
                        if (stepArray.get(position).transit_details.line.agencies[0].name.contains("高鐵"))
                            doStationRecord(4, stepArray.get(position).start_location);
                        else
                            doStationRecord(3, stepArray.get(position).start_location);
                        break;
                }
            }
        });
    }

    /** 繪製線段 function */
    private void addRoute() {
        // Draws one polyline per step, decoded from the step's encoded polyline string with
        // PolyUtil. Styling depends on travel mode; walking and biking use a dashed pattern of 60
        // px dashes and gaps.
        for (Step step : stepArray) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(PolyUtil.decode(step.polyline.points));

            switch (step.travel_mode) {
                case "WALKING":
                    // A type 2 route without a waypoint draws walking in the biking colour;
                    // otherwise walking uses the standard walking colour.
                    if (type == 2 && !hasWayPoint)
                        polylineOptions.color(Color.parseColor("#990099"));
                    else
                        polylineOptions.color(Color.parseColor("#0070bb"));

                    polylineOptions.pattern(Arrays.asList(new Dash(60), new Gap(60)));
                    break;
                case "BIKING":
                    polylineOptions.color(Color.parseColor("#990099"));
                    polylineOptions.pattern(Arrays.asList(new Dash(60), new Gap(60)));
                    break;
                case "DRIVING":
                    polylineOptions.color(Color.parseColor("#A9A9A9"));
                    break;
                default:
                    // Transit colours are chosen by vehicle type and then by line name (subway) or
                    // short name (tram). A name not listed keeps PolylineOptions' default colour.
                    switch (step.transit_details.line.vehicle.type) {
                        case "BUS":
                            polylineOptions.color(Color.parseColor("#76d3d5"));
                            break;
                        case "SUBWAY":
                            switch (step.transit_details.line.name) {
                                case "板南線":
                                    polylineOptions.color(Color.parseColor("#0a59ae"));
                                    break;
                                case "松山新店線":
                                    polylineOptions.color(Color.parseColor("#107547"));
                                    break;
                                case "新北投支線":
                                    polylineOptions.color(Color.parseColor("#ef9298"));
                                    break;
                                case "小碧潭支線":
                                    polylineOptions.color(Color.parseColor("#cfdb00"));
                                    break;
                                case "淡水信義線":
                                    polylineOptions.color(Color.parseColor("#d90023"));
                                    break;
                                case "文湖線":
                                    polylineOptions.color(Color.parseColor("#b57a25"));
                                    break;
                                case "中和新蘆線":
                                    polylineOptions.color(Color.parseColor("#f5a818"));
                                    break;
                                case "台北車站-環北站":
                                case "台北車站-機場第二航廈":
                                case "機場線":
                                    polylineOptions.color(Color.parseColor("#a20067"));
                                    break;
                                case "環狀線":
                                    polylineOptions.color(Color.parseColor("#FEDB00"));
                                    break;
                                case "五日、文新北屯線":
                                    polylineOptions.color(Color.parseColor("#84BD00"));
                                    break;
                                case "南岡山-小港":
                                case "紅線":
                                    polylineOptions.color(Color.parseColor("#E20B65"));
                                    break;
                                case "大寮-西子灣":
                                case "橘線":
                                    polylineOptions.color(Color.parseColor("#FAA73F"));
                                    break;
                            }
                            break;
                        case "TRAM":
                            switch (step.transit_details.line.short_name) {
                                case "淡海輕軌":
                                    polylineOptions.color(Color.parseColor("#F27141"));
                                    break;
                                case "高雄輕軌":
                                    polylineOptions.color(Color.parseColor("#80BF3D"));
                                    break;
                            }
                            break;
                        case "HIGH_SPEED_TRAIN":
                        case "LONG_DISTANCE_TRAIN":
                            polylineOptions.color(Color.parseColor(step.transit_details.line.vehicle.type.equals("HIGH_SPEED_TRAIN") ? "#de5209" : "#0211bb"));
                            break;
                    }

                    break;
            }

            // Integer division: with lineWidth 43, strokes are 21 px wide.
            polylineOptions.width(lineWidth / 2);
            mMap.addPolyline(polylineOptions);
        }
    }

    /** 設定大頭針 function */
    private void setMarker() {
        // Pin sizes come from screen width. For example, 1080 px gives marW 108 and marH 72. Start
        // and end pins are built with width marH and height marW, so they are 72 × 108, and step
        // nodes are 54 × 54.
        int marW = getResources().getDisplayMetrics().widthPixels / 10, marH = getResources().getDisplayMetrics().widthPixels / 15;

        // 起點大頭針
        showMarker(new LatLng(directionsRes.routes[0].legs[0].start_location.lat, directionsRes.routes[0].legs[0].start_location.lng), (float) 0.5, 1,
                BitmapDescriptorFactory.fromBitmap(createMarker(R.drawable.ic_location_start2, marH, marW)));

        // With a waypoint, the ends of legs 0 and 1 get small node icons centred on the point, and
        // the end of leg 2 gets the destination pin anchored at its bottom centre.
        if (type == 2 && hasWayPoint) {
            // 途經點大頭針
            for (int i = 0; i < directionsRes.routes[0].legs.length; i++)
                if (i != 2)
                    showMarker(new LatLng(directionsRes.routes[0].legs[i].end_location.lat, directionsRes.routes[0].legs[i].end_location.lng), 0.5f, 0.5f,
                            BitmapDescriptorFactory.fromBitmap(createMarker(R.drawable.ic_directions_map_node, marW / 2, marW / 2)));
                else
                    showMarker(new LatLng(directionsRes.routes[0].legs[i].end_location.lat, directionsRes.routes[0].legs[i].end_location.lng), (float) 0.5, 1,
                            BitmapDescriptorFactory.fromBitmap(createMarker(R.drawable.ic_location_end2, marH, marW)));
        } else
            // 終點大頭針
            showMarker(new LatLng(directionsRes.routes[0].legs[0].end_location.lat, directionsRes.routes[0].legs[0].end_location.lng), (float) 0.5, 1,
                    BitmapDescriptorFactory.fromBitmap(createMarker(R.drawable.ic_location_end2, marH, marW)));

        // For step-list types, a node marks the end of every step except the last, whose end is
        // already marked by the destination pin.
        if (type != 2 && type != 3)
            // 途經點大頭針
            for (int i = 0, l = stepArray.size() - 1; i < l; i++) {
                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(stepArray.get(i).end_location.lat, stepArray.get(i).end_location.lng)).anchor((float) 0.5, (float) 0.5);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createMarker(R.drawable.ic_directions_map_node, marW / 2, marW / 2)));

                mMap.addMarker(markerOptions);
            }
    }

    /** 產生 Marker function */
    private Bitmap createMarker(int id, int w, int h) {
        // The resource must be a bitmap drawable, because it is cast to BitmapDrawable. The bitmap
        // is scaled to w × h without filtering.
        Drawable mDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(id, null) : getResources().getDrawable(id);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mDrawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();

        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    /** 繪製大頭針於地圖上 function */
    private void showMarker(LatLng latLng, float x, float y, BitmapDescriptor ic) {
        // A zIndex of 0.1 draws start and end pins above the step nodes, which keep the default
        // zIndex 0.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).zIndex(0.1f).anchor(x, y);
        markerOptions.icon(ic);

        mMap.addMarker(markerOptions);
    }

    /** 移動地圖畫面動畫 function */
    private void showMapAnimateCamera(LatLng origin, LatLng destination, boolean isFirst) {
        // The bounds always include the two given points. isFirst adds the ends of legs 1 and 2,
        // so it needs a route with at least three legs.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(origin);
        builder.include(destination);

        if (isFirst) {
            builder.include(new LatLng(directionsRes.routes[0].legs[1].end_location.lat, directionsRes.routes[0].legs[1].end_location.lng));
            builder.include(new LatLng(directionsRes.routes[0].legs[2].end_location.lat, directionsRes.routes[0].legs[2].end_location.lng));
        }

        LatLngBounds bounds = builder.build();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Fits the bounds into a box of 90% screen width × 40% screen height with padding of 10%
        // width. For example, a 1080 × 2160 screen gives 972 × 864 with 108 px padding.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.4), (int) (metrics.widthPixels * 0.1));
        mMap.animateCamera(cu);
    }

    /** 切換公車運行地圖頁面 function */
    private void changeToBusRouteMapActivity(Bundle bundle) {
        // REORDER_TO_FRONT brings an existing BusRouteMapActivity forward with the new extras
        // instead of stacking another copy.
        Intent intent = new Intent().setClass(this, BusRouteMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /** 切換捷運地圖/火車站頁面 function */
    private void changeToStationMapActivity(Bundle bundle) {
        Intent intent = new Intent().setClass(this, StationMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /** 切換登入頁面 function */
    private void switchToLoginFragment() {
        // The login screen is hosted by BNContentActivity, which receives the fragment type inside
        // a nested bundle under the key "Bundle".
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);

        Intent intent = new Intent().setClass(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);

        startActivity(intent);
    }

    /** 公車 - 取得站牌位置 API(路線站序) */
    private void doBusStopOfRoute() {
        // Region 0 selects the inter-city endpoint; any other region picks a city path from
        // PTXArray.City_En. The filter limits results to this route's UID.
        String type = routeBusDetailRes.results[0].region == 0 ? "Bus/StopOfRoute/InterCity" : "Bus/StopOfRoute/City/" + PTXArray.City_En[routeBusDetailRes.results[0].region];
        String filter = "RouteUID eq '" + routeBusDetailRes.results[0].routeID + "'";

        PTXGet.getInstance().get(type, "RouteUID,Direction,Stops", filter, false, result -> {
            // An empty result arrives as the text "[]\n", and that exact string is what is
            // compared.
            if (!result.equals("[]\n")) {
                try {
                    // Walking from the end, an entry is removed when an earlier entry has the same
                    // Direction, so only the first entry per Direction remains. For example,
                    // directions [0, 1, 0] lose index 2. A parse error leaves busJSONArray as it
                    // stood.
                    busJSONArray = new JSONArray(result);

                    // 移除重複內容
                    for (int i = busJSONArray.length() - 1; i >= 0; i--)
                        for (int j = i - 1; j >= 0; j--)
                            if (busJSONArray.getJSONObject(i).getString("Direction").equals(busJSONArray.getJSONObject(j).getString("Direction"))) {
                                busJSONArray.remove(i);
                                break;
                            }
                } catch (Exception ignore) {
                }
            } else
                Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
        });
    }

    /** 公車 - 取得公車預估到站資料 API(依路線) */
    private void doBusEstimatedTimeOfArrival() {
        // Asks for the estimate at the route's first listed stop in its direction. The region
        // chooses the inter-city or city endpoint, as in doBusStopOfRoute.
        String filter = "RouteUID eq '" + routeBusDetailRes.results[0].routeID + "' and StopUID eq '" + routeBusDetailRes.results[0].stops[0] + "' and Direction eq '" + routeBusDetailRes.results[0].direction + "'",
                type = routeBusDetailRes.results[0].region == 0 ? "Bus/EstimatedTimeOfArrival/InterCity" : "Bus/EstimatedTimeOfArrival/City/" + PTXArray.City_En[routeBusDetailRes.results[0].region];
        String select = "RouteUID,StopUID,EstimateTime,StopStatus,UpdateTime,StopName,Direction";

        PTXGet.getInstance().get(type, select, filter, "StopStatus,EstimateTime,Direction,StopSequence", false, result -> {
            if (!result.equals("[]\n"))
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // 移除無預估到站資料
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        // An entry is dropped when its JSON text contains neither the StopStatus
                        // nor the EstimateTime key.
                        String string = jsonArray.get(i).toString();

                        if (!string.contains("StopStatus") && !string.contains("EstimateTime"))
                            jsonArray.remove(i);
                    }

                    if (jsonArray.length() > 0) {
                        // The array is wrapped as {result: …} so Gson can map it onto
                        // BusEstimatedTimeOfArrivalRes.
                        BusEstimatedTimeOfArrivalRes busEstimatedTimeOfArrivalRes = new Gson().fromJson("{result:" + jsonArray.toString() + "}", BusEstimatedTimeOfArrivalRes.class);

                        tv_stopName.setText(stepArray.get(stepPosition).transit_details.departure_stop.name + " ▶");
                        // UpdateTime is read as local time in the Asia/Taipei zone, so the age
                        // computed below does not depend on the device's own zone.
                        c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                        currentTimeInMillis = System.currentTimeMillis();

                        // Status 0 with a non-negative estimate becomes local status 5, and the
                        // estimate is reduced by the data's age. For example, EstimateTime 300 s
                        // updated 20 s ago → 280 s. The substring offsets expect a
                        // "yyyy-MM-ddTHH:mm:ss" prefix.
                        if (busEstimatedTimeOfArrivalRes.result[0].StopStatus == 0 && busEstimatedTimeOfArrivalRes.result[0].EstimateTime >= 0) {
                            stopStatus = 5;
                            Year = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(0, 4));
                            Month = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(5, 7));
                            Day = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(8, 10));
                            Hour = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(11, 13));
                            Minute = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(14, 16));
                            Second = Integer.parseInt(busEstimatedTimeOfArrivalRes.result[0].UpdateTime.substring(17, 19));
                            c.set(Year, Month - 1, Day, Hour, Minute, Second);
                            timeInMillis = c.getTimeInMillis();

                            estimatedTimeOfArrival = busEstimatedTimeOfArrivalRes.result[0].EstimateTime - (int) ((currentTimeInMillis - timeInMillis) / 1000);
                        } else
                            stopStatus = busEstimatedTimeOfArrivalRes.result[0].StopStatus;

                        // Starts the per-second countdown. The other status codes skip the
                        // estimate and show the matching fixed text.
                        setEstimatedTimeTimer();
                    } else {
                        tv_stopName.setText(stepArray.get(stepPosition).transit_details.departure_stop.name + " ▶");
                        tv_time.setText(getString(R.string.no_info));
                        tv_arrow.setText("");
                        tv_stopName.setVisibility(View.VISIBLE);
                        tv_time.setVisibility(View.VISIBLE);
                        tv_arrow.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Method.logE("RouteMapActivity Bus Exception", e.toString());
                }
        });
    }

    /** 設定預估到站 Timer */
    public void setEstimatedTimeTimer() {
        // The one-element array lets the anonymous timer change its own tick counter.
        int[] times = {0};

        tv_stopName.setVisibility(View.VISIBLE);
        tv_time.setVisibility(View.VISIBLE);
        tv_arrow.setVisibility(View.VISIBLE);

        if (countDownTimer != null)
            countDownTimer.cancel();

        // The timer runs for 90 s with 1 s ticks. On ticks 30 and 60 it refetches; each successful
        // refetch calls this method again, which cancels and restarts the timer, so refreshing
        // continues while results keep arriving.
        countDownTimer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (times[0] != 0)
                    if (times[0] % 30 == 0)
                        doBusEstimatedTimeOfArrival();

                // Counts the estimate down locally each second between fetches and stops at 0.
                if (stopStatus == 5 && estimatedTimeOfArrival > 0)
                    estimatedTimeOfArrival--;

                switch (stopStatus) {
                    case 0: // 正常(公車動態歸零資料)
                        tv_time.setText(getString(R.string.not_available_yet));
                        tv_arrow.setText("");
                        break;
                    case 1: // 尚未發車
                        tv_time.setText(getString(R.string.not_start_yet));
                        tv_arrow.setText("");
                        break;
                    case 2: // 交管不停靠
                        tv_time.setText(getString(R.string.not_stop_traffic_control));
                        tv_arrow.setText("");
                        break;
                    case 3: // 末班車已過
                        tv_time.setText(getString(R.string.last_bus_passed));
                        tv_arrow.setText("");
                        break;
                    case 4: // 今日未營運
                        tv_time.setText(getString(R.string.not_operating_today));
                        tv_arrow.setText("");
                        break;
                    default: // 預估到站時間
                        // One hour or more shows hours and minutes; 30 s or less shows the "coming
                        // soon" text; anything else shows minutes and seconds. For example, 125 s
                        // → 2 min 5 s.
                        if (estimatedTimeOfArrival >= 3600) {
                            tv_time.setText(getString(R.string.unit_hour_min, estimatedTimeOfArrival / 3600, (estimatedTimeOfArrival / 60) % 60));
                            tv_arrow.setText(getString(R.string.arrival));
                        } else if (estimatedTimeOfArrival <= 30) {
                            tv_time.setText(getString(R.string.coming_soon_for_route_map));
                            tv_arrow.setText("");
                        } else {
                            tv_time.setText(getString(R.string.unit_min_sec, estimatedTimeOfArrival / 60, estimatedTimeOfArrival % 60));
                            tv_arrow.setText(getString(R.string.arrival));
                        }
                        break;
                }

                times[0]++;
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /** 捷運 - 捷運站即時到離站資訊 function */
    private void doMetroLiveBoard() {
        // Queries the live board for the journey's start station. The region is mapped to a
        // PTXArray.Metro index: 3 → 1, 6 or 24 → 2, and everything else → 0.
        String filter = "StationID eq '" + stationMetroDetailRes.results[0].startStation.stationID + "'";
        int city = stationMetroDetailRes.results[0].region == 3 ? 1 : stationMetroDetailRes.results[0].region == 6 || stationMetroDetailRes.results[0].region == 24 ? 2 : 0;

        PTXGet.getInstance().get("Rail/Metro/LiveBoard/" + PTXArray.Metro[city], "LineID,StationID,DestinationStationName,EstimateTime,SrcUpdateTime", filter, false, result -> {
            if (!result.equals("[]\n")) {
                // Wraps the result array as {LiveBoards: …} for Gson. Only the first board entry
                // is read, using the device's default time zone.
                MetroLiveBoard metroLiveBoard = new Gson().fromJson("{LiveBoards:" + result + "}", MetroLiveBoard.class);
                Calendar c = Calendar.getInstance();

                currentTimeInMillis = System.currentTimeMillis();
                Year = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(0, 4));
                Month = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(5, 7));
                Day = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(8, 10));
                Hour = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(11, 13));
                Minute = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(14, 16));
                Second = Integer.parseInt(metroLiveBoard.LiveBoards[0].SrcUpdateTime.substring(17, 19));
                c.set(Year, Month - 1, Day, Hour, Minute, Second);
                timeInMillis = c.getTimeInMillis();

                // Remaining minutes = EstimateTime minus the data's age in whole minutes. For
                // example, 5 min updated 130 s ago → 130000 / 60000 = 2 → 3 min. Zero or less
                // shows "coming soon".
                int min = metroLiveBoard.LiveBoards[0].EstimateTime - (int) ((currentTimeInMillis - timeInMillis) / 60000);

                if (min <= 0) {
                    tv_time.setText(getString(R.string.coming_soon_for_route_map));
                    tv_arrow.setText("");
                } else {
                    tv_time.setText(getString(R.string.unit_minute, min % 60));
                    tv_arrow.setText(getString(R.string.arrival));
                }

                // Mode 0 makes the timer poll the live board again. An empty board falls back to
                // the daily timetable instead.
                setMetroTimer(0);
            } else
                doMetroStationTimeTable();

            tv_stopName.setVisibility(View.VISIBLE);
            tv_time.setVisibility(View.VISIBLE);
            tv_arrow.setVisibility(View.VISIBLE);
        });
    }

    /** 捷運 - 各車站每日時刻表 function */
    private void doMetroStationTimeTable() {
        // The English weekday name, such as "Monday", selects the ServiceDays flag in the filter,
        // so only today's timetables are returned.
        SimpleDateFormat sdFormat = new SimpleDateFormat("EEEE", Locale.US);
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        // Maps the region and line to a PTXArray.Metro index: region 1 → 1 on line "A" and 0
        // otherwise, 6 → 2, 24 → 3, and others → 0.
        int city = stationMetroDetailRes.results[0].region == 1 ? stationMetroDetailRes.results[0].line.lineID.equals("A") ? 1 : 0 : stationMetroDetailRes.results[0].region == 6 ? 2 : stationMetroDetailRes.results[0].region == 24 ? 3 : 0;

        // Filters by start station, today's service day and destination name. Index 3 omits the
        // Direction clause, and the short destination "環北" is expanded to "環北站" before matching.
        String filter = "StationID eq '" + stationMetroDetailRes.results[0].startStation.stationID + "' and ServiceDays/" + sdFormat.format(date) + " eq true and " +
                (city == 3 ? "" : "Direction eq " + stationMetroDetailRes.results[0].direction + " and ") +
                "DestinationStationName/Zh_tw eq '" + (stationMetroDetailRes.results[0].routeEndName.Zh_tw.equals("環北") ? "環北站" : stationMetroDetailRes.results[0].routeEndName.Zh_tw) + "'";

        PTXGet.getInstance().get("Rail/Metro/StationTimeTable/" + PTXArray.Metro[city], "", filter, false, result -> {
            if (!result.equals("[]\n")) {
                c.setTimeInMillis(System.currentTimeMillis());

                // The current time in minutes since midnight is compared with each "HH:mm" entry.
                int currentTime = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                MetroStationTimeTable metroStationTimeTable = new Gson().fromJson("{result:" + result + "}", MetroStationTimeTable.class);
                // Every returned StationTimeTable's entries are merged into result[0] so one
                // sorted list can be scanned for the next train.
                ArrayList<MetroStationTimeTable.Timetable> array = new ArrayList<>();

                // 將所有時間表合併成一個 Timetables
                for (MetroStationTimeTable.StationTimeTable t : metroStationTimeTable.result)
                    array.addAll(Arrays.asList(t.Timetables));

                metroStationTimeTable.result[0].Timetables = new MetroStationTimeTable.Timetable[array.size()];
                metroStationTimeTable.result[0].Timetables = array.toArray(new MetroStationTimeTable.Timetable[0]);

                // by list陣列內容 到離站時間，由小到大排序
                Arrays.sort(metroStationTimeTable.result[0].Timetables, RouteMapActivityTimetableComparator.INSTANCE);

                // Finds the first entry at or after the current time. A negative difference means
                // minutes to wait. For example, now 08:10 (490) and arrival 08:15 (495) → -5 → "5
                // min". If no entry qualifies, index keeps its initial value and the labels are
                // left unchanged.
                for (int i = 0; i < metroStationTimeTable.result[0].Timetables.length; i++) {
                    int min = currentTime - (Integer.parseInt(metroStationTimeTable.result[0].Timetables[i].ArrivalTime.substring(0, 2)) * 60 + Integer.parseInt(metroStationTimeTable.result[0].Timetables[i].ArrivalTime.substring(3, 5)));

                    if (min <= 0) {
                        metroStationTimeTable.index = i;

                        if (min == 0) {
                            tv_time.setText(getString(R.string.coming_soon_for_route_map));
                            tv_arrow.setText("");
                        } else {
                            tv_time.setText(getString(R.string.unit_minute, Math.abs(min)));
                            tv_arrow.setText(getString(R.string.arrival));
                        }

                        break;
                    }
                }

                // Cached under "lineID,startStationName" so refreshMetroTimeTable can rescan
                // without another request.
                metroTimeTable.put(stationMetroDetailRes.results[0].line.lineID + "," + stationMetroDetailRes.results[0].startStation.name.Zh_tw, metroStationTimeTable);
            } else
                tv_time.setText(getString(R.string.coming_soon_for_route_map));

            tv_stopName.setVisibility(View.VISIBLE);
            tv_time.setVisibility(View.VISIBLE);
            tv_arrow.setVisibility(View.VISIBLE);
            // Mode 1 makes the timer rescan the cached table instead of querying again.
            setMetroTimer(1);
        });
    }

    /** 設定捷運 Timer function */
    private void setMetroTimer(int n) {
        // A 30 s timer with 1 s ticks; ticks 10 and 20 trigger a refresh. Both refresh paths start
        // a new setMetroTimer, which cancels this one, so the cycle keeps running.
        int[] times = {0};

        if (countDownTimer != null)
            countDownTimer.cancel();

        countDownTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (times[0] != 0)
                    if (times[0] % 10 == 0) {
                        if (n == 0)
                            doMetroLiveBoard();
                        else
                            refreshMetroTimeTable();
                    }

                times[0]++;
            }

            public void onFinish() {

            }
        }.start();
    }

    /** 重新計算時間表 - 捷運 function */
    private void refreshMetroTimeTable() {
        // Uses the device's default time zone, like doMetroStationTimeTable, so the minute values
        // stay comparable with the cached index.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        int min, currentTime = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        MetroStationTimeTable metroStationTimeTable = metroTimeTable.get(stationMetroDetailRes.results[0].line.lineID + "," + stationMetroDetailRes.results[0].startStation.name.Zh_tw);

        // Resumes from the stored index, and moves it forward when a later entry becomes the next
        // train. Without a cached table, only "coming soon" is shown.
        if (metroStationTimeTable != null)
            for (int i = metroStationTimeTable.index; i < metroStationTimeTable.result[0].Timetables.length; i++) {
                min = currentTime - (Integer.parseInt(metroStationTimeTable.result[0].Timetables[i].ArrivalTime.substring(0, 2)) * 60 + Integer.parseInt(metroStationTimeTable.result[0].Timetables[i].ArrivalTime.substring(3, 5)));

                if (min <= 0) {
                    metroTimeTable.get(stationMetroDetailRes.results[0].line.lineID + "," + stationMetroDetailRes.results[0].startStation.name.Zh_tw).index = i;

                    if (min == 0) {
                        tv_time.setText(getString(R.string.coming_soon_for_route_map));
                        tv_arrow.setText("");
                    } else {
                        tv_time.setText(getString(R.string.unit_minute, Math.abs(min)));
                        tv_arrow.setText(getString(R.string.arrival));
                    }

                    break;
                }
            }
        else
            tv_time.setText(getString(R.string.coming_soon_for_route_map));

        tv_stopName.setVisibility(View.VISIBLE);
        tv_time.setVisibility(View.VISIBLE);
        tv_arrow.setVisibility(View.VISIBLE);
        // Restarts the 30 s cycle after each rescan.
        setMetroTimer(1);
    }

    /** 台鐵/高鐵 - 各站車次時刻表 function */
    private void doDailyTimetableStation() {
        // The locals here shadow the fields of the same name. They hold today's date and time in
        // Asia/Taipei, used in the request path and in the "departs after now" test.
        Calendar c = Calendar.getInstance();
        int Year, Month, Day, Hour, Minute;

        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        Year = c.get(Calendar.YEAR);
        Month = c.get(Calendar.MONTH) + 1;
        Day = c.get(Calendar.DAY_OF_MONTH);
        Hour = c.get(Calendar.HOUR_OF_DAY);
        Minute = c.get(Calendar.MINUTE);

        // Type 3 queries the daily timetable for one station and date. Type 4 queries the
        // high-speed per-station timetable ordered by ArrivalTime.
        if (stationRecordRes.type == 3) {
            String filter = "StationID eq '" + stationRecordRes.results[0].stationID + "'";
            int finalHour = Hour, finalMinute = Minute;

            // The date is formatted zero-padded, so month 3 and day 5 become "03" and "05".
            PTXGet.getInstance().get("Rail/TRA/DailyStationTimetable/TrainDate/" + String.format("/%02d-%02d-%02d", Year, Month, Day), "", filter, "", true, result -> {
                if (!result.equals("[]\n")) {
                    int idx = 0, idx2 = 0;

                    dailyStationTimetableTrainDateRes = new Gson().fromJson(result, DailyStationTimetableTrainDateRes.class);

                    // Direction is guessed from latitude: a start north of the end (positive
                    // difference) uses timetables with Direction 0, and the reverse uses Direction
                    // 1. In each matching timetable, the first departure strictly after the
                    // current hour and minute is kept. The outer loop continues, so a later match
                    // overwrites idx and idx2, and with no match both stay 0.
                    for (int i = 0; i < dailyStationTimetableTrainDateRes.StationTimetables.length; i++)
                        // 北 -> 南
                        if (directionsRes.routes[0].legs[0].start_location.lat - directionsRes.routes[0].legs[0].end_location.lat > 0 && dailyStationTimetableTrainDateRes.StationTimetables[i].Direction == 0) {
                            for (int j = 0; j < dailyStationTimetableTrainDateRes.StationTimetables[i].TimeTables.length; j++) {
                                String departTime = dailyStationTimetableTrainDateRes.StationTimetables[i].TimeTables[j].DepartureTime;

                                if ((Integer.parseInt(departTime.substring(0, 2)) > finalHour) || (Integer.parseInt(departTime.substring(0, 2)) == finalHour && Integer.parseInt(departTime.substring(3, 5)) > finalMinute)) {
                                    idx = j;
                                    idx2 = i;
                                    break;
                                }
                            }
                        } else if (directionsRes.routes[0].legs[0].start_location.lat - directionsRes.routes[0].legs[0].end_location.lat < 0 && dailyStationTimetableTrainDateRes.StationTimetables[i].Direction == 1) { // 南 -> 北
                            for (int j = 0; j < dailyStationTimetableTrainDateRes.StationTimetables[i].TimeTables.length; j++) {
                                String departTime = dailyStationTimetableTrainDateRes.StationTimetables[i].TimeTables[j].DepartureTime;

                                if ((Integer.parseInt(departTime.substring(0, 2)) > finalHour) || (Integer.parseInt(departTime.substring(0, 2)) == finalHour && Integer.parseInt(departTime.substring(3, 5)) > finalMinute)) {
                                    idx = j;
                                    idx2 = i;

                                    break;
                                }
                            }
                        }

                    // Starts the countdown only when at least one station timetable came back.
                    if (dailyStationTimetableTrainDateRes.StationTimetables.length > 0)
                        setTrainTimer(idx, idx2);
                } else {
                    tv_stopName.setText(stepArray.get(stepPosition).transit_details.departure_stop.name + " ▶");
                    tv_time.setText(getString(R.string.no_info));
                    tv_arrow.setText("");
                    tv_stopName.setVisibility(View.VISIBLE);
                    tv_time.setVisibility(View.VISIBLE);
                    tv_arrow.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The date is formatted the same way as above. No filter is sent here; direction and
            // time are checked on the client.
            PTXGet.getInstance().get("Rail/THSR/DailyTimetable/Station/" + stationRecordRes.results[0].stationID + String.format("/%02d-%02d-%02d", Year, Month, Day), "", "", "ArrivalTime", false, result -> {
                if (!result.equals("[]\n")) {
                    int idx = 0;

                    dailyTimetableStationRes = new Gson().fromJson("{result:" + result + "}", DailyTimetableStationRes.class);

                    for (int i = 0; i < dailyTimetableStationRes.result.length; i++) {
                        int hour = Integer.parseInt(dailyTimetableStationRes.result[i].DepartureTime.substring(0, 2));
                        int min = Integer.parseInt(dailyTimetableStationRes.result[i].DepartureTime.substring(3, 5));

                        // 目前時間 < 離開時間 && ((北 -> 南 && 南下) || (南 -> 北 && 北上))
                        if (((hour > Hour) || (hour == Hour && min > Minute)) && ((directionsRes.routes[0].legs[0].start_location.lat - directionsRes.routes[0].legs[0].end_location.lat > 0 && dailyTimetableStationRes.result[i].Direction.equals("0")) || (directionsRes.routes[0].legs[0].start_location.lat - directionsRes.routes[0].legs[0].end_location.lat < 0 && dailyTimetableStationRes.result[i].Direction.equals("1")))) {
                            idx = i;

                            break;
                        }
                    }

                    if (dailyTimetableStationRes.result.length > 0)
                        setTrainTimer(idx, -1);
                } else {
                    tv_stopName.setText(stepArray.get(stepPosition).transit_details.departure_stop.name + " ▶");
                    tv_time.setText(getString(R.string.no_info));
                    tv_arrow.setText("");
                    tv_stopName.setVisibility(View.VISIBLE);
                    tv_time.setVisibility(View.VISIBLE);
                    tv_arrow.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /** 設定列車 Timer function */
    private void setTrainTimer(int idx, int idx2) {
        // Shows the station name from the selected timetable, then runs a 180 s timer that
        // recomputes today's arrival time in Asia/Taipei on every tick.
        int[] times = {0};

        if (stationRecordRes.type == 3)
            tv_stopName.setText(dailyStationTimetableTrainDateRes.StationTimetables[idx2].StationName.Zh_tw + getString(R.string.station) + " ▶");
        else
            tv_stopName.setText(dailyTimetableStationRes.result[idx].StationName.Zh_tw + getString(R.string.station) + " ▶");

        tv_stopName.setVisibility(View.VISIBLE);
        tv_time.setVisibility(View.VISIBLE);
        tv_arrow.setVisibility(View.VISIBLE);

        if (countDownTimer != null)
            countDownTimer.cancel();

        countDownTimer = new CountDownTimer(180000, 1000) {
            public void onTick(long millisUntilFinished) {
                c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
                Year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based here and is passed back to c.set unchanged, so no
                // -1 is needed, unlike the parsed months elsewhere.
                Month = c.get(Calendar.MONTH);
                Day = c.get(Calendar.DAY_OF_MONTH);
                currentTimeInMillis = c.getTimeInMillis();

                if (stationRecordRes.type == 3) {
                    Hour = Integer.parseInt(dailyStationTimetableTrainDateRes.StationTimetables[idx2].TimeTables[idx].ArrivalTime.substring(0, 2));
                    Minute = Integer.parseInt(dailyStationTimetableTrainDateRes.StationTimetables[idx2].TimeTables[idx].ArrivalTime.substring(3, 5));
                } else {
                    Hour = Integer.parseInt(dailyTimetableStationRes.result[idx].ArrivalTime.substring(0, 2));
                    Minute = Integer.parseInt(dailyTimetableStationRes.result[idx].ArrivalTime.substring(3, 5));
                }

                c.set(Year, Month, Day, Hour, Minute);
                timeInMillis = c.getTimeInMillis();

                // More than 60 s away shows the arrival time. From 60 s down to 1 ms shows "coming
                // soon", and from 0 to 59.999 s late shows "inbound". Later than that shows
                // "departed". For example, arrival 10:05 at 10:04:30 → 30000 ms → coming soon.
                if (timeInMillis - currentTimeInMillis <= 60000)
                    if ((timeInMillis - currentTimeInMillis) > 0) {
                        tv_time.setText(getString(R.string.coming_soon_for_route_map));
                        tv_arrow.setText("");
                    } else if ((timeInMillis - currentTimeInMillis) > -59999) {
                        tv_time.setText(getString(R.string.inbound));
                        tv_arrow.setText("");
                    } else {
                        tv_time.setText(getString(R.string.departed));
                        tv_arrow.setText("");

                        // The counter advances only on "departed" ticks. After 60 of them, the
                        // timetable is fetched again to find the next train.
                        times[0]++;
                    }
                else {
                    tv_time.setText(getString(R.string.unit_hour_min, Hour, Minute));
                    tv_arrow.setText(getString(R.string.arrival));
                }

                if (times[0] != 0)
                    if (times[0] % 60 == 0) {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        doDailyTimetableStation();
                    }
            }

            public void onFinish() {
            }
        }.start();
    }

    /** 取得站名後處理 function - 捷運 */
    private String filterString(String stopName) {
        // The character class strips ASCII letters, digits and parentheses; prefixes such as "捷運"
        // and "輕軌" are then removed. Text after the first space is kept, or "站" is appended when
        // missing. For example, "台北101/世貿" → "台北/世貿" → "台北/世貿站", which the switch turns back into
        // "台北101/世貿站".
        int type;
        String s = stopName.replaceAll("[(a-zA-Z0-9)]", "").replace("捷運", "").replace("環狀線", "").replace("輕軌", "").replace(" / 高鐵", "高鐵").replace("步行到", "");

        if (s.contains(" "))
            s = s.substring(s.indexOf(" ") + 1);
        else if (!s.contains("站"))
            s = s + "站";

        // The first switch recognises names left mangled by the stripping above or by combined
        // stop names, and gives each one a code.
        switch (s) {
            case "台北/世貿站":
                type = 0;
                break;
            case "小港站小港醫院":
                type = 1;
                break;
            case "機場機場旅館站":
                type = 2;
                break;
            case "機場大園站":
                type = 3;
                break;
            case "機場桃園站":
                type = 4;
                break;
            case "輕軌籬仔內站":
                type = 5;
                break;
            case "油廠國小中山大學附中站":
                type = 6;
                break;
            case "台北車站站":
                type = 7;
                break;
            case "桃園機場泰山站":
                type = 8;
                break;
            case "桃園機場長庚醫院站":
                type = 9;
                break;
            case "板橋站環狀線":
                type = 10;
                break;
            case "市議會站舊址":
                type = 11;
                break;
            case "鳳山西站高雄市議會":
                type = 12;
                break;
            case "輕軌凱旋中華站":
                type = 13;
                break;
            case "輕軌哈瑪星站":
                type = 14;
                break;
            default:
                type = -1;
                break;
        }

        // The second switch replaces each recognised name with the station name that
        // stationRecordRes uses, so the equality test in directToStop can match.
        switch (type) {
            case 0:
                s = "台北101/世貿站";
                break;
            case 1:
                s = "小港站";
                break;
            case 2:
                s = "機場旅館站";
                break;
            case 3:
                s = "大園站";
                break;
            case 4:
                s = "高鐵桃園站";
                break;
            case 5:
                s = "籬仔內站";
                break;
            case 6:
                s = "油廠國小站";
                break;
            case 7:
                s = "台北車站";
                break;
            case 8:
                s = "泰山站";
                break;
            case 9:
                s = "長庚醫院站";
                break;
            case 10:
                s = "板橋站";
                break;
            case 11:
                s = "市議會站";
                break;
            case 12:
                s = "鳳山西站";
                break;
            case 13:
                s = "凱旋中華站";
                break;
            case 14:
                s = "哈瑪星站";
                break;
        }

        return s;
    }

    /** 設定 HeadSign function - 捷運 */
    private String filterHeadSign(String s) {
        // Rewrites a few headsigns to the station-name form used by the station map. Any other
        // value is returned unchanged.
        switch (s) {
            case "桃園機場第二航廈站":
                s = "機場第二航廈站";
                break;
            case "桃園台北車站":
                s = "台北車站";
                break;
            case "桃園環北站":
                s = "環北站";
                break;
            case "輕軌哈瑪星站":
                s = "哈瑪星站";
                break;
            case "輕軌籬仔內站":
                s = "籬仔內站";
                break;
        }

        return s;
    }

    /** 增加路線紀錄查詢 function */
    private void doRouteRecord() {
        // Requests the user's saved routes with type 0 and mode 2. update() handles only replies
        // with those same values.
        RouteRecordReq routeRecordReq = new RouteRecordReq();
        routeRecordReq.type = 0;
        routeRecordReq.mode = 2;

        DataManager.getInstance().updateRouteRecordData(routeRecordReq);
    }

    /** 增加路線紀錄更新 function */
    private void doRouteRecordUpdate(int mode) {
        // Mode 3 adds and mode 4 removes. The start and end always come from route 0's leg 0, the
        // same pair update() compares when setting the heart icon.
        RouteRecordUpdateReq routeRecordUpdateReq = new RouteRecordUpdateReq();
        routeRecordUpdateReq.type = 0;
        routeRecordUpdateReq.region = 0;
        routeRecordUpdateReq.mode = mode;

        Point startPoint = new Point(), endPoint = new Point();
        startPoint.address = directionsRes.routes[0].legs[0].start_address;
        startPoint.lat = directionsRes.routes[0].legs[0].start_location.lat;
        startPoint.lng = directionsRes.routes[0].legs[0].start_location.lng;
        routeRecordUpdateReq.startPoint = startPoint;

        endPoint.address = directionsRes.routes[0].legs[0].end_address;
        endPoint.lat = directionsRes.routes[0].legs[0].end_location.lat;
        endPoint.lng = directionsRes.routes[0].legs[0].end_location.lng;
        routeRecordUpdateReq.endPoint = endPoint;

        DataManager.getInstance().updateRouteRecordUpdateData(routeRecordUpdateReq);
    }

    /** 增加路線班次資訊 function - Bus */
    private void doRouteBusDetail(int position) {
        // Any exception while building the request, such as a step without transit details, is
        // caught and the request is skipped.
        try {
            // 路線名稱,上車站名,下車站名,上車站經緯度,下車站經緯度
            RouteBusDetailReq routeBusDetailReq = new RouteBusDetailReq();
            routeBusDetailReq.routes = new String[]{stepArray.get(position).transit_details.line.short_name + "," + stepArray.get(position).transit_details.departure_stop.name + ","
                    + stepArray.get(position).transit_details.arrival_stop.name + "," + stepArray.get(position).transit_details.departure_stop.location.lat + ","
                    + stepArray.get(position).transit_details.departure_stop.location.lng + "," + stepArray.get(position).transit_details.arrival_stop.location.lat + ","
                    + stepArray.get(position).transit_details.arrival_stop.location.lng
            };

            DataManager.getInstance().updateRouteBusDetailData(routeBusDetailReq);
        } catch (Exception ignore) {
        }
    }

    /** 增加站點紀錄 function - Metro/Train/THSR */
    private void doStationRecord(int type, Position location) {
        // Mode 1 with limit 10 asks for stations of the given type nearest the location. Errors
        // are caught and the request is skipped.
        try {
            // 1:Metro 3:TRA 4:THSR
            StationRecordReq stationRecordReq = new StationRecordReq();
            stationRecordReq.type = type;
            stationRecordReq.mode = 1;
            stationRecordReq.location = new Position();
            stationRecordReq.limit = 10;
            stationRecordReq.location.lat = location.lat;
            stationRecordReq.location.lng = location.lng;

            DataManager.getInstance().updateStationRecordData(stationRecordReq);
        } catch (Exception ignore) {
        }
    }

    /** 捷運 - 取得捷運站起迄站明細資料 function */
    private void doStationMetroDetail(int position) {
        // 路線名稱,上車站名,下車站名,上車站經緯度,下車站經緯度
        StationMetroDetailReq stationMetroDetailReq = new StationMetroDetailReq();
        // Same request string as the bus detail, but built without a try, so a missing field
        // throws to the click handler.
        stationMetroDetailReq.routes = new String[]{stepArray.get(position).transit_details.line.short_name + "," + stepArray.get(position).transit_details.departure_stop.name + ","
                + stepArray.get(position).transit_details.arrival_stop.name + "," + stepArray.get(position).transit_details.departure_stop.location.lat + ","
                + stepArray.get(position).transit_details.departure_stop.location.lng + "," + stepArray.get(position).transit_details.arrival_stop.location.lat + ","
                + stepArray.get(position).transit_details.arrival_stop.location.lng
        };

        DataManager.getInstance().updateStationMetroDetailData(stationMetroDetailReq);
    }

    /** 路線規劃資料監聽結果 function */
    @Override
    public void update(Observable observable, Object data) {
        // Dispatches on the response class. Each branch stores its reply and starts the next step
        // of the chain for the tapped row.
        if (data instanceof RouteBusDetailRes) {                     // 公車 - 路線班次資訊
            routeBusDetailRes = (RouteBusDetailRes) data;
            runOnUiThread(() -> {
                // A successful response triggers both the stop-of-route fetch and the
                // arrival-estimate fetch. It requires results to be non-null and non-empty.
                if (routeBusDetailRes.status == 0 && routeBusDetailRes.results != null && routeBusDetailRes.results.length > 0 && routeBusDetailRes.results[0].stops.length > 0) {
                    doBusStopOfRoute();
                    doBusEstimatedTimeOfArrival();
                } else {
                    // A failed or empty reply shows "no info" under the departure stop name of the
                    // tapped row.
                    tv_stopName.setText(stepArray.get(stepPosition).transit_details.departure_stop.name + " ▶");
                    tv_time.setText(getString(R.string.no_info));
                    tv_arrow.setText("");
                    tv_stopName.setVisibility(View.VISIBLE);
                    tv_time.setVisibility(View.VISIBLE);
                    tv_arrow.setVisibility(View.VISIBLE);
                }
            });
        } else if (data instanceof RouteRecordRes) {            // 路線紀錄查詢
            RouteRecordRes routeRecordRes = (RouteRecordRes) data;
            // Marks the heart when any saved route has the same start and end addresses as route
            // 0's leg 0. This branch only ever sets isLove to true.
            if (routeRecordRes.status == 0 && routeRecordRes.type == 0 && routeRecordRes.mode == 2) {
                String startAddr = directionsRes.routes[0].legs[0].start_address, endAddr = directionsRes.routes[0].legs[0].end_address;

                for (RouteRecordRes.Result r : routeRecordRes.results)
                    // 推薦路線 - 是否收藏
                    if (startAddr.equals(r.startPoint.address) && endAddr.equals(r.endPoint.address)) {
                        runOnUiThread(() -> img_love.setImageResource(R.drawable.transport_love_icon3));
                        isLove = true;
                        break;
                    }
            }
        } else if (data instanceof StationRecordRes) {          // 站點紀錄
            StationRecordRes stationRecordRes = (StationRecordRes) data;
            // Replies of types 1, 3 and 4 are stored only while isSave is true; other types are
            // always stored.
            if (stationRecordRes.status == 0) {
                if (stationRecordRes.type == 1 || stationRecordRes.type == 3 || stationRecordRes.type == 4) {
                    if (isSave)
                        this.stationRecordRes = stationRecordRes;

                } else
                    this.stationRecordRes = stationRecordRes;

                // Reads the stored field, which may still hold the earlier record when isSave
                // blocked this reply. Only location queries (mode 1) for train types start the
                // timetable.
                if (this.stationRecordRes.mode == 1 && (this.stationRecordRes.type == 3 || this.stationRecordRes.type == 4))
                    doDailyTimetableStation();
            }
        } else if (data instanceof StationMetroDetailRes) {     // 捷運 - 取得捷運站起迄站明細資料
            // A successful metro detail reply starts the live board, which falls back to the
            // timetable when the board is empty.
            stationMetroDetailRes = (StationMetroDetailRes) data;
            if (stationMetroDetailRes.status == 0)
                doMetroLiveBoard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again after onPause removed this observer.
        DataManager.getInstance().addObserver(this);        // 增加路線規劃資料監聽
    }

    @Override
    protected void onPause() {
        // 停止資料監聽
        super.onPause();
        // While the activity is paused, DataManager replies are not delivered to it.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onStop() {
        // 停止資料監聽
        super.onStop();
        // Also removes the observer on stop; onStart adds it back.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        // The map may never have loaded, so mMap is checked first. The my-location layer is turned
        // off and all shapes are cleared.
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }

        // Cancelling stops timer callbacks from refetching or writing to views after the activity
        // is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();

        super.onDestroy();
    }

    /** 時間排序 */
    private static class totalTimeComparator implements Comparator<DirectionsRes.Route> {
        @Override
        public int compare(DirectionsRes.Route r1, DirectionsRes.Route r2) {
            // Orders routes by leg 0 duration in seconds, shortest first.
            return Integer.compare(r1.legs[0].duration.value, r2.legs[0].duration.value);
        }
    }

    /** 轉乘次數 排序 */
    private static class transferTimesComparator implements Comparator<DirectionsRes.Route> {
        @Override
        public int compare(DirectionsRes.Route r1, DirectionsRes.Route r2) {
            // Counts the non-walking steps in leg 0 as the ride count. For example, 5 steps with 3
            // walking → 2. Fewer rides sort first.
            int count1 = r1.legs[0].steps.length, count2 = r2.legs[0].steps.length;

            for (int i = 0; i < r1.legs[0].steps.length; i++)
                if (r1.legs[0].steps[i].travel_mode.equals("WALKING"))
                    count1--;

            for (int i = 0; i < r2.legs[0].steps.length; i++)
                if (r2.legs[0].steps[i].travel_mode.equals("WALKING"))
                    count2--;

            return Integer.compare(count1, count2);
        }
    }

    /** 步行時間 排序 */
    private static class walkTimeComparator implements Comparator<DirectionsRes.Route> {
        @Override
        public int compare(DirectionsRes.Route r1, DirectionsRes.Route r2) {
            // Sums the seconds of walking steps in leg 0. Less walking sorts first.
            int timeValue1 = 0, timeValue2 = 0;

            for (int i = 0; i < r1.legs[0].steps.length; i++)
                if (r1.legs[0].steps[i].travel_mode.equals("WALKING"))
                    timeValue1 += r1.legs[0].steps[i].duration.value;

            for (int i = 0; i < r2.legs[0].steps.length; i++)
                if (r2.legs[0].steps[i].travel_mode.equals("WALKING"))
                    timeValue2 += r2.legs[0].steps[i].duration.value;

            return Integer.compare(timeValue1, timeValue2);
        }
    }
}

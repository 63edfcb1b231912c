/*
 * Shows one bus route on a Google map: stop markers, coloured polylines and arrow markers for each
 * direction, live bus markers, arrival estimates for a selected stop, a full stop list, a route
 * info panel and favourite toggling. onCreate reads the route's stops from the launching extras as
 * JSON, picks the direction to show, and sends a route-info request whose answer arrives later in
 * update() through the DataManager observer. Once the map is ready it builds every marker and
 * polyline, then fetches bus positions, arrival estimates and terminal names through PTXGet
 * callbacks. setBusTimer then counts estimates down each second and refetches every ten ticks. The
 * handlers share isBack, stopMarker/stopID and stopHashMap, and every stop marker carries its
 * StopUID as title and its direction "0" or "1" as snippet.
 */
package com.RenreTia.Ride.Activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Adapter.Transport.Bus.BusEstimatedTimeAdapter;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusEstimatedTimeAdapter2;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RouteBusInfo.RouteBusInfoReq;
import com.RenreTia.Ride.DataType.RouteBusInfo.RouteBusInfoRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival.BusEstimatedTimeOfArrivalResult;
import com.RenreTia.Ride.DataType.Transport.Bus.BusRealTimeByFrequency.BusRealTimeByFreqencyRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusRouteCity.BusRouteCityRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.BusStopOfRouteRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.Stop;
import com.RenreTia.Ride.Fragment.Transport.TrafficTransferFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.RenreTia.Ride.Tools.ViewAnimation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.google.maps.model.TravelMode;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Implements Observer so DataManager responses reach update(), and OnMapClickListener so a tap on
 * the map can slide the direction panel away.
 */
public class BusRouteMapActivity extends BaseActivity implements Observer, GoogleMap.OnMapClickListener {
    /**
     * A value of 0 selects the InterCity endpoints; any other value indexes PTXArray.City_En to
     * build the City endpoint path. It is also sent with favourite updates and passed on to the
     * transfer fragment, and the value 4 changes how arrival estimates are filtered.
     */
    private int region;
    /**
     * start and end are the origin and destination stop UIDs of a route search. stopID starts
     * equal to start and then follows whichever stop is selected. description is a "name - name"
     * pair used for direction names until route city data arrives.
     */
    private String routeID, routeName, routeNameEn, stopID, stopName, stopNameEn, end, start, description, language;
    /**
     * Each result is one direction with its ordered Stops. The same Stop objects are referenced
     * from stopHashMap and both estimate lists, so arrival data written into them shows up in
     * every list.
     */
    private BusStopOfRouteRes busStopOfRouteRes;
    private BusRouteCityRes busRouteCityRes;
    /**
     * Stays null until an arrival response with at least one usable entry arrives; onStart and
     * findStop use null to mean that no estimates are loaded yet.
     */
    private BusEstimatedTimeOfArrivalRes busEstimatedTimeOfArrivalRes;
    private BusEstimatedTimeAdapter busEstimatedTimeAdapter;
    private BusEstimatedTimeAdapter2 busEstimatedTimeAdapter2;
    /**
     * EstimatedTimeList holds one row: either the selected stop or a placeholder with StopStatus
     * 0. EstimatedTimeList2 holds every stop of the direction on screen.
     */
    private ArrayList<Stop> EstimatedTimeList = new ArrayList<>(), EstimatedTimeList2 = new ArrayList<>(); //公車動態時間陣列
    private GoogleMap mMap; //google map
    private MapFragment mFragment;
    /**
     * Null means that no stop is selected; the favourite, recenter, transfer and back handlers all
     * check it.
     */
    private Marker stopMarker = null;
    private Location myLocation;
    /**
     * polylineList1 holds direction "0" lines and polylineList2 holds direction "1" lines; the
     * animation only ever draws into element 0 of each list.
     */
    private ArrayList<Polyline> polylineList1 = new ArrayList<>(), polylineList2 = new ArrayList<>(); //來回兩條路線
    /**
     * Bus markers carry their direction as snippet. forwardArrowList collects the direction "0"
     * arrows and backwardArrowList the direction "1" arrows, whichever end of a segment they sit
     * at.
     */
    private ArrayList<Marker> stopMarkerList = new ArrayList<>(), busMarkerList = new ArrayList<>(), forwardArrowList = new ArrayList<>(), backwardArrowList = new ArrayList<>(); //站牌, 公車即時動態, 來回方向Marker
    private CountDownTimer countDownTimer;
    /**
     * Only the first Stop seen for a UID is stored, so a UID present in both directions maps to
     * the Stop object of the direction listed first.
     */
    private HashMap<String, Stop> stopHashMap = new HashMap<>(); //用站牌uid取得站牌資訊hash map
    /**
     * Stop positions in route order for each direction; they feed the arrow placement and the
     * growing-line animation.
     */
    private List<LatLng> departureLatLng = new ArrayList<>(), returnLatLng = new ArrayList<>(); //直線座標, 用來顯示路線動畫
    private ValueAnimator animator = new ValueAnimator();
    private Handler handler = new Handler();
    /**
     * isBack is true while direction "1" is shown. isStop stops the animation from scheduling its
     * next pass.
     */
    private boolean isBack, isStop = false;
    private Runnable animatorRunnable;
    /**
     * lineWidth is overwritten in setIcon from the screen width. Year through Second are scratch
     * values used while parsing UpdateTime strings.
     */
    private int lineWidth = 50, Year, Mounth, Day, Hour, Minute, Second;
    /**
     * direction comes from the extras. During a route search, true gives the start stop the start
     * icon and the end stop the end icon, and false swaps the two.
     */
    private boolean isBusRouteSearch = false, direction = true;
    /**
     * Index 0 is shown for direction "0" (routeC) and index 1 for direction "1" (routeD). Both
     * stay null until a matching RouteBusInfoRes arrives, and until then those tabs only show a
     * toast.
     */
    private String[] routeBusInfoStops = new String[2];
    private long currentTimeInMillis, timeInMillis;
    private Calendar calendar;
    /**
     * UpdateTime fields are read as wall-clock time in this zone, whatever zone the device uses.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
    //view
    private LinearLayout time_table_list_layout, subtitle_layout, route_info_btn, transport_info_btn, mylocation_btn, routeA_layout, routeB_layout, routeC_layout, routeD_layout, estimatedTime_layout, predict_layout, routeInfo_layout, distance_layout;
    private TextView back, go, stop_text, title_text, reflash_time, reflash_time2, distance_text, predict_text, tv_direction;
    private ImageView arrow, img_busStop, img_love, img_stationInfo, img_refresh;
    private ListView time_table_listview, estimatedTimeListView;
    private ConstraintLayout time_table_title_layout, cl_direction;
    /**
     * Both views are inflated once and reused as templates. Each marker bitmap is rendered from
     * them after img_busStop or tv_licensePlate has been set, so the image or plate must be
     * changed before DrawableFromView.create is called.
     */
    private View stopicon, busicon;
    private TextView tv_licensePlate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route_map);

        // Any exception while reading preferences falls back to "zh"; every later language check
        // only tests whether the string contains "zh".
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        } //try

        //get bundle value
        Bundle bundle = getIntent().getExtras();
        region = bundle.getInt("region");
        routeID = bundle.getString("routeID", "");
        routeName = bundle.getString("routeName", "");
        routeNameEn = bundle.getString("routeNameEn", "");
        // Both stopID and start take the same extra. start keeps the route-search origin, while
        // stopID is reassigned whenever a marker is selected.
        stopID = start = bundle.getString("stopID", "");
        end = bundle.getString("stopID2", "");
        description = bundle.getString("description", "");
        isBusRouteSearch = bundle.getBoolean("isBusRouteSearch", false);
        direction = bundle.getBoolean("direction", true);
        // The extra is a bare JSON array, so it is wrapped in an object for Gson to fill result. A
        // missing extra gives "[]", which parses to an empty result array.
        busStopOfRouteRes = new Gson().fromJson("{result:" + bundle.getString("StopOfRouteRes", "[]") + "}", BusStopOfRouteRes.class);

        // Cuts the name at its first space and then at its first parenthesis, so "307 A" and
        // "307(A)" both become "307". The shortened name is used in the Route API path and in
        // saved favourites.
        if (routeName.contains(" ")) routeName = routeName.substring(0, routeName.indexOf(" "));
        if (routeName.contains("(")) routeName = routeName.substring(0, routeName.indexOf("("));


        // Both halves are filled with the same resource text so the " - " separator always exists
        // when getDirectionText splits description.
        if (description.equals("")) {
            description = getString(R.string.not_available_yet) + " - " + getString(R.string.not_available_yet);
        }

        // Replaces that word in the route name with the shorter one-character form given here.
        if (routeName.contains("區間車"))
            routeName = routeName.replace("區間車", "區");

        //setting title bar
        setActionBar();

        //find view
        findView();

        // With fewer than two directions there is nothing to switch to, so the direction tabs and
        // both switch rows are hidden.
        if (busStopOfRouteRes.result.length < 2) {
            findViewById(R.id.direction_layout).setVisibility(View.GONE);
            findViewById(R.id.switch_layout1).setVisibility(View.GONE);
            findViewById(R.id.switch_layout2).setVisibility(View.GONE);
        }

        // setIcon must run before the map callback because doBusStopOfRoute reads lineWidth and
        // renders markers from stopicon. findView must run before checkGoBack, which restyles the
        // go and back views.
        setIcon();

        checkGoBack();//判斷是去程或返程

        // The observer is registered before doRouteBusInfo sends its request, so the response can
        // reach update().
        DataManager.getInstance().addObserver(this);

        doRouteBusInfo();

        //設置map
        mFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false); //關閉toolbar
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMapClickListener(BusRouteMapActivity.this);

            //公車到站預估時間Adapter
            busEstimatedTimeAdapter = new BusEstimatedTimeAdapter(this, EstimatedTimeList, isBack);
            time_table_listview.setAdapter(busEstimatedTimeAdapter);

            busEstimatedTimeAdapter2 = new BusEstimatedTimeAdapter2(this, EstimatedTimeList2);
            // The favourite flag is flipped locally first and the request follows with mode 3 to
            // add or 4 to remove. A successful update makes update() reload the favourite list.
            busEstimatedTimeAdapter2.setAdapterListener((itemView, position) -> {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    changeToLoginFragment();
                } else {
                    EstimatedTimeList2.get(position).isLove = !EstimatedTimeList2.get(position).isLove;
                    busEstimatedTimeAdapter2.notifyDataSetChanged();
                    Toast.makeText(this, getString(EstimatedTimeList2.get(position).isLove ? R.string.favorite_add_success : R.string.favorite_delete), Toast.LENGTH_SHORT).show();
                    doStationRecordUpdate(EstimatedTimeList2.get(position).isLove ? 3 : 4, EstimatedTimeList2.get(position).StopUID);
                }
            });
            estimatedTimeListView.setAdapter(busEstimatedTimeAdapter2);
            // Tapping a list row closes the list, switches the visible direction with changeRoute2
            // (styling and visibility only), zooms to the stop and selects the marker whose UID
            // and direction snippet both match the row.
            estimatedTimeListView.setOnItemClickListener((adapterView, view, position, l) -> {
                estimatedTime_layout.setVisibility(View.GONE);
                img_stationInfo.setImageResource(R.drawable.transport_history_icon3);
                changeRoute2(EstimatedTimeList2.get(position).Direction.equals("1"));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(EstimatedTimeList2.get(position).StopPosition.PositionLat, EstimatedTimeList2.get(position).StopPosition.PositionLon), 20));
                for (Marker marker : stopMarkerList) {
                    if (marker.getTitle().equals(EstimatedTimeList2.get(position).StopUID) && marker.getSnippet().equals(EstimatedTimeList2.get(position).Direction)) {
                        findStop(marker);
                        break;
                    }
                }
            });

            //bus stop of route
            doBusStopOfRoute();

            //將bus stop data送進BusEstimatedTimeAdapter
            doBusRealTimeByFrequency();
            doBusEstimatedTimeOfArrival();
            doBusRouteCity();

            //get my location
            LocationGetManager.getInstance().startMyLocationGet(this, location -> {
                myLocation = location;
                // An empty distance_text means doDistanceGet has not set any text yet. The first
                // location fix then fills in the distance for a stop that was selected before the
                // location was known.
                if (distance_text.length() < 1 && stopMarker != null) {
                    doDistanceGet(stopMarker.getPosition());
                }
            });
        });
    }

    /**
     * Also called again from onBackPressed when the last fragment is popped, to restore the title
     * and the three buttons.
     */
    private void setActionBar() {
        // Uses the Chinese route name when the language contains "zh", otherwise the English one,
        // truncated by calcTitleDisplay to fit beside the buttons.
        setTitle(calcTitleDisplay(language.contains("zh") ? routeName : routeNameEn));
        setBack(true);

        img_refresh = setButton(0, R.drawable.ic_restart);
        // Refetches bus positions and arrival estimates; a successful estimate response restarts
        // the countdown timer.
        img_refresh.setOnClickListener(view -> {
            doBusRealTimeByFrequency();
            doBusEstimatedTimeOfArrival();
        });

        img_love = setButton(1, R.drawable.transport_star_icon2);
        // Only acts when a stop is selected. It toggles isLove on the stop's shared Stop object,
        // sends the update with stopID (equal to the marker title after findStop), and switches
        // the star icon to match.
        img_love.setOnClickListener(view -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                changeToLoginFragment();
            } else {
                if (stopMarker != null) {
                    stopHashMap.get(stopMarker.getTitle()).isLove = !stopHashMap.get(stopMarker.getTitle()).isLove;
                    doStationRecordUpdate(stopHashMap.get(stopMarker.getTitle()).isLove ? 3 : 4, stopID);
                    if (stopHashMap.get(stopMarker.getTitle()).isLove) {
                        img_love.setImageResource(R.drawable.transport_star_icon3);
                        Toast.makeText(this, getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
                    } else {
                        img_love.setImageResource(R.drawable.transport_star_icon2);
                        Toast.makeText(this, getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        img_stationInfo = setButton(2, R.drawable.transport_history_icon3);
        // Toggles between the map and the full stop list. Showing the list hides the favourite and
        // route info views and calls scrollToStation to mark and scroll to the relevant rows.
        img_stationInfo.setOnClickListener(view -> {
            if (estimatedTime_layout.getVisibility()==View.VISIBLE) {
                img_stationInfo.setImageResource(R.drawable.transport_history_icon3);
                img_love.setVisibility(View.VISIBLE);
                estimatedTime_layout.setVisibility(View.GONE);
            } else {
                img_stationInfo.setImageResource(R.drawable.ic_bus_map);
                img_refresh.setVisibility(View.VISIBLE);
                img_love.setVisibility(View.GONE);
                img_stationInfo.setVisibility(View.VISIBLE);
                routeInfo_layout.setVisibility(View.GONE);
                estimatedTime_layout.setVisibility(View.VISIBLE);
                scrollToStation();
            }
        });
    }

    /**
     * Shortens title one character at a time from the end until half its measured width fits in
     * the space from the screen centre to 125dp plus the width of "...". For example, at density 3
     * on a 1080 px screen, 540 − 375 − width("...") is left, so a title is kept whole only if it
     * measures at most twice that at 18dp (54 px).
     */
    private String calcTitleDisplay(String title){
        float dp1 = 125;
        float imgW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp1, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        float titleWidth = paint.measureText(title);

        String periods = "...";
        float periodsWidth = paint.measureText(periods);

        // 獲取手機的width, 算中點
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenWidth = screenWidth / 2;

        int i = title.length();
        int j = 0;
        // Each pass measures the prefix of length i − j, so j counts the characters removed so
        // far.
        while ((screenWidth - imgW - periodsWidth) < titleWidth / 2) {
            // 將title往前刪減一個字元
            ++j;
            // 計算刪減後的新字串, 寬為何
            titleWidth = paint.measureText(title.substring(0, i - j));
        }
        // If no character was removed the title is returned unchanged and no "..." is added.
        if (j == 0) return title; //j=0, 代表title長度沒變動
        else return title.substring(0, i - j) + periods; //用i-j的字串str後面加上"..."
    }

    /**
     * Reuses StopSequence on the rows of the shown direction as a row marker: 0 for a normal row,
     * −1 for the selected stop and −2 for the route-search start or end. The start and end checks
     * run last, so a selected stop that is also start or end ends up at −2. Only the selected stop
     * scrolls the list.
     */
    private void scrollToStation() {
        for (int i = 0; i < EstimatedTimeList2.size(); i++) {
            EstimatedTimeList2.get(i).StopSequence = 0;
            if (EstimatedTimeList2.get(i).StopUID.equals(stopID) && EstimatedTimeList2.get(i).Direction.equals(isBack ? "1" : "0")) {
                estimatedTimeListView.setSelection(i);
                EstimatedTimeList2.get(i).StopSequence = -1;
            }
            if (EstimatedTimeList2.get(i).StopUID.equals(start) && EstimatedTimeList2.get(i).Direction.equals(isBack ? "1" : "0")) {
                EstimatedTimeList2.get(i).StopSequence = -2;
            }
            if (EstimatedTimeList2.get(i).StopUID.equals(end) && EstimatedTimeList2.get(i).Direction.equals(isBack ? "1" : "0")) {
                EstimatedTimeList2.get(i).StopSequence = -2;
            }
        }
    }

    /**
     * Must run before any other method that touches these views; mFragment is the map fragment
     * from the platform fragment manager, not the support one.
     */
    private void findView() {
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        time_table_list_layout = findViewById(R.id.time_table_list_layout);
        subtitle_layout = findViewById(R.id.subtitle_layout);
        route_info_btn = findViewById(R.id.route_info_btn);
        transport_info_btn = findViewById(R.id.transport_info_btn);
        mylocation_btn = findViewById(R.id.mylocation_btn);
        routeA_layout = findViewById(R.id.routeA_layout);
        routeB_layout = findViewById(R.id.routeB_layout);
        routeC_layout = findViewById(R.id.routeC_layout);
        routeD_layout = findViewById(R.id.routeD_layout);
        estimatedTime_layout = findViewById(R.id.estimatedTime_layout);
        routeInfo_layout = findViewById(R.id.routeInfo_layout);
        distance_layout = findViewById(R.id.distance_layout);
        predict_layout = findViewById(R.id.predict_layout);
        time_table_title_layout = findViewById(R.id.time_table_title_layout);
        title_text = findViewById(R.id.title_text);
        reflash_time = findViewById(R.id.reflash_time);
        reflash_time2 = findViewById(R.id.reflash_time2);
        go = findViewById(R.id.go);
        back = findViewById(R.id.back);
        stop_text = findViewById(R.id.stop_text);
        distance_text = findViewById(R.id.distance_text);
        predict_text = findViewById(R.id.predict_text);
        tv_direction = findViewById(R.id.tv_direction);
        arrow = findViewById(R.id.arrow);
        time_table_listview = findViewById(R.id.time_table_listview);
        estimatedTimeListView = findViewById(R.id.estimatedTimeListView);
        cl_direction = findViewById(R.id.cl_direction);
    }

    private void setIcon() {
        stopicon = View.inflate(this, R.layout.marker_bus_route_stop, null);
        img_busStop = stopicon.findViewById(R.id.img_busStop);
        busicon = View.inflate(this, R.layout.bus_vehicle_layout, null);
        tv_licensePlate = busicon.findViewById(R.id.tv_licensePlate);

        // Line width in pixels is one twenty-fifth of the screen width, for example 1080 / 25 = 43
        // px.
        lineWidth = getResources().getDisplayMetrics().widthPixels / 25;
    }

    /**
     * When stopID is set, isBack follows the direction of the first result that contains it.
     * Otherwise it becomes false if any result is "0", and if none is, it follows the last result.
     * For directions ["1","0"] the loop first sets true and then false before breaking; for an
     * empty result isBack stays false.
     */
    private void checkGoBack() {
        //find bus stop uid & assign isBack
        if (!stopID.equals("")) {
            boolean isBreak = false;
            for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                for (Stop stop : result.Stops) {
                    if (stop.StopUID.equals(stopID)) {
                        isBack = !result.Direction.equals("0");
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) break;
            }
        } else {
            for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                isBack = !result.Direction.equals("0");
                if (result.Direction.equals("0")) break;
            }
        }
        //changed UI for orientation
        if (isBack) {
            go.setTextColor(Color.GRAY);
            go.setBackgroundResource(R.drawable.rectangle_shadow_green3);
            back.setTextColor(Color.WHITE);
            back.setBackgroundResource(R.drawable.rectangle_shadow_orangle2);
            routeA_layout.setBackgroundResource(R.drawable.rectangle_white);
            routeB_layout.setBackgroundResource(0);
            routeC_layout.setBackgroundResource(R.drawable.rectangle_white);
            routeD_layout.setBackgroundResource(0);
        }
    }

    /**
     * Refreshes only after one estimate load has succeeded; on the first start the fetches in the
     * map callback do the loading.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (busEstimatedTimeOfArrivalRes != null) {
            doBusRealTimeByFrequency();
            doBusEstimatedTimeOfArrival();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel stops the ticks, and calling onFinish directly then shows the refresh message and
        // resets every countdown status, so old estimates are not shown as still counting.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }

    /**
     * Builds one polyline per direction result, a marker for every stop, two arrow markers per
     * segment and the grey trail line. It then selects the initial stop, positions the camera,
     * installs the marker click handler, loads favourites and fills the stop list. It expects mMap
     * and busEstimatedTimeAdapter to exist already.
     */
    private void doBusStopOfRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        PolylineOptions options;
        for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
            options = new PolylineOptions();
            // Direction "0" is drawn green and any other direction orange.
            options.color(Color.parseColor(result.Direction.equals("0") ? "#70AD47" : "#ED8100"));
            options.width(lineWidth);
            for (Stop stop : result.Stops) {
                // Stamps each Stop with its direction and direction text for the adapters. On this
                // first call busRouteCityRes is still null, so the text comes from the description
                // fallback.
                stop.Direction = result.Direction;
                stop.DirectionText = getDirectionText(!result.Direction.equals("1"));

                //先放進hash map, 再算距離近的站牌
                if (!stopHashMap.containsKey(stop.StopUID)) {
                    stopHashMap.put(stop.StopUID, stop);
                }

                LatLng pos = new LatLng(stop.StopPosition.PositionLat, stop.StopPosition.PositionLon);
                builder.include(pos);
                // A marker is visible only when its direction matches the one on screen: "0" shows
                // exactly when isBack is false. Its bitmap is rendered from stopicon with whatever
                // image it holds at that moment.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(pos)
                        .title(stop.StopUID)
                        .snippet(result.Direction)
                        .visible(result.Direction.equals("0") != isBack)
                        .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));
                stopMarkerList.add(mMap.addMarker(markerOptions));

                if (result.Direction.equals("0")) departureLatLng.add(pos);
                else returnLatLng.add(pos);

                options.add(pos);
            }
            Polyline polyline = mMap.addPolyline(options);
            polyline.setVisible(result.Direction.equals("0") != isBack);
            if (result.Direction.equals("0")) polylineList1.add(polyline);
            else polylineList2.add(polyline);
        }

        // Each segment between consecutive stops gets two arrows of the same direction, one placed
        // just after its start and one just before its end.
        for (int i = 0; i < departureLatLng.size() - 1; ++i) {
            setDirectionArrow(departureLatLng.get(i), departureLatLng.get(i + 1), "0", true);
            setDirectionArrow(departureLatLng.get(i), departureLatLng.get(i + 1), "0", false);
        }
        for (int i = 0; i < returnLatLng.size() - 1; ++i) {
            setDirectionArrow(returnLatLng.get(i), returnLatLng.get(i + 1), "1", true);
            setDirectionArrow(returnLatLng.get(i), returnLatLng.get(i + 1), "1", false);
        }
        for (Marker marker : forwardArrowList) {
            marker.setVisible(!isBack);
        }
        for (Marker marker : backwardArrowList) {
            marker.setVisible(isBack);
        }

        // The grey line starts empty and only receives points when an animation pass ends.
        options = new PolylineOptions();
        options.color(Color.parseColor("#808080"));
        options.width(lineWidth);
        greyPolyLine = mMap.addPolyline(options);
        animatePolyLine(isBack ? "1" : "0");

        //最終車站的icon
        int arrivedIcon = R.drawable.ic_bus_end_stop;
        //判斷是否為路線搜尋
        if (!end.equals("") && isBusRouteSearch) {
            for (Marker marker : stopMarkerList) {
                if (marker.getTitle().equals(end)) {
                    img_busStop.setImageResource(direction ? R.drawable.ic_bus_end_stop : R.drawable.ic_bus_start_stop);
                    stopMarker = marker;
                    stopMarker.setRotation(0);
                    stopMarker.setZIndex(1);
                    stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));
                    break;
                }
            }
        }

        if (!stopID.equals("")) {
            for (Marker marker : stopMarkerList) {
                if (marker.getTitle().equals(stopID)) {
                    // In a route search the origin gets the start icon when direction is true and
                    // the end icon when it is false; outside a search it gets the plain selected
                    // icon.
                    if (isBusRouteSearch) {
                        img_busStop.setImageResource(direction ? R.drawable.ic_bus_start_stop : arrivedIcon);
                    } else {
                        img_busStop.setImageResource(R.drawable.ic_bus_selected_stop);
                    }

                    stopMarker = marker;
                    stopMarker.setRotation(0);
                    stopMarker.setZIndex(1);
                    stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));
                    stopName = stopHashMap.get(stopMarker.getTitle()).StopName.Zh_tw;
                    stopNameEn = stopHashMap.get(stopMarker.getTitle()).StopName.En;
                    stop_text.setText(language.contains("zh") ? stopName : stopNameEn);
                    title_text.setText(language.contains("zh") ? stopName : stopNameEn);
                    break;
                }
            }
        }

        // With nothing selected, stopID is cleared and the camera fits every stop with padding of
        // 15% of the screen width, for example 162 px on a 1080 px screen.
        if (stopMarker == null) {
            stopID = "";
            LatLngBounds latLngBounds = builder.build();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            int padding = (int) (width * 0.15);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding);
            mMap.moveCamera(cameraUpdate);
        } else {
            // A selected stop is zoomed to level 20, and a placeholder row with StopStatus 0 is
            // shown until estimates arrive. A white go label means direction "0" is shown, which
            // asks getDirectionText for the destination name.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopMarker.getPosition(), 20));
            Stop stop = new Stop();
            stop.StopStatus = 0;
            stop.DirectionText = getDirectionText(go.getCurrentTextColor() == Color.WHITE);
            EstimatedTimeList.add(stop);
            busEstimatedTimeAdapter.notifyDataSetChanged();
        }

        // A marker tap slides the direction panel in and registers the map click listener again,
        // since onMapClick removes it. Bus and arrow markers never change the selection, and
        // tapping the stop already selected does nothing. Returning true consumes the event, so
        // the map does not run its own marker click handling.
        mMap.setOnMarkerClickListener(marker -> {
            //被點到Marger的動作
            if (cl_direction.getVisibility() == View.GONE) {
                cl_direction.setVisibility(View.VISIBLE);
                ViewAnimation.slideLeft(this, cl_direction, 100L, status -> {
                });
                mMap.setOnMapClickListener(this);
            }

            if (!busMarkerList.contains(marker) && !forwardArrowList.contains(marker) && !backwardArrowList.contains(marker)) {
                if (stopMarker == null || !stopMarker.getId().equals(marker.getId())) {
                    findStop(marker);
                }
            }
            return true;
        });

        // Favourites are requested only when DataManager reports no stored record under this key;
        // the result arrives in update().
        if (!DataManager.getInstance().getAPIRecord("StationRecord52", StationRecordRes.class, true)) {
            //get bus stop love data
            doStationRecord();
        }

        // The stop list is filled from the direction on screen: "1" when isBack, otherwise "0".
        EstimatedTimeList2.clear();
        for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
            if (result.Direction.equals(isBack ? "1" : "0")) {
                Collections.addAll(EstimatedTimeList2, result.Stops);
            }
        }

        // The listeners are set only now because their handlers use the polyline lists,
        // greyPolyLine and the markers created above.
        setListen();
    }

    /**
     * Holds the trail left by the last finished animation pass; changeRoute removes it and creates
     * a new empty one on each direction switch.
     */
    private Polyline greyPolyLine;

    /**
     * Animates a value from 0 to 100 over 1500 ms with deceleration, growing the coloured line of
     * the given direction along its stop positions. When a pass ends the points move to the grey
     * line, the coloured line is emptied and raised to z-index 2, and a new pass starts after 2 s
     * unless isStop is set. On the first pass the coloured line already holds every point, so
     * nothing is added until the end moves it to grey.
     */
    private void animatePolyLine(String direction) {
        List<LatLng> pathLatLng = direction.equals("0") ? departureLatLng : returnLatLng;
        animator = new ValueAnimator();
        animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            System.gc();
            // The line's current length is the start index and the animated share of the path is
            // the end index. With 40 stops and a value of 50, endIndex is 20, so a line holding 12
            // points receives positions 12 to 19.
            List<LatLng> points = (direction.equals("0") ? polylineList1 : polylineList2).get(0).getPoints();
            int currMaxAngle = (int) animation.getAnimatedValue();
            int startIndex = points.size();
            int endIndex = (currMaxAngle * pathLatLng.size()) / 100;

            if (startIndex < endIndex) {
                points.addAll(pathLatLng.subList(startIndex, endIndex));
                (direction.equals("0") ? polylineList1 : polylineList2).get(0).setPoints(points);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                List<LatLng> newPoints = (direction.equals("0") ? polylineList1 : polylineList2).get(0).getPoints();
                List<LatLng> oldPoints = greyPolyLine.getPoints();
                oldPoints.clear();
                oldPoints.addAll(newPoints);
                // Clearing the list and setting it back empties the coloured line, so the next
                // pass grows it from zero.
                newPoints.clear();
                (direction.equals("0") ? polylineList1 : polylineList2).get(0).setPoints(newPoints);
                greyPolyLine.setPoints(oldPoints);
                (direction.equals("0") ? polylineList1 : polylineList2).get(0).setZIndex(2);

                // The same animator instance is started again, and it keeps these listeners;
                // isStop is checked here at the end of each pass.
                if (!isStop) {
                    animatorRunnable = () -> animator.start();
                    handler.postDelayed(animatorRunnable, 2000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * isStop is set first so that onAnimationEnd, fired synchronously by end(), copies the current
     * points to the grey line without posting another pass. The pending restart is removed too,
     * because the animator may be idle inside its 2 s delay.
     */
    private void clearAnimation() {
        isStop = true;
        handler.removeCallbacks(animatorRunnable);
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }

    /**
     * Places an arrow offset from one end of a segment by 1/32 (2^5) of the segment. For a start
     * latitude of 25.0000 and an end of 25.0032, difLat is −0.0001. The forward arrow negates this
     * and sits at 25.0001, while the other arrow sits at 25.0031. Both arrows are rotated to the
     * heading from the segment's end back to its start and are flat, so they turn with the map.
     */
    private void setDirectionArrow(LatLng startLatLng, LatLng endLatLng, String direction, boolean isForward) {
        double power = 5;
        double difLat = (startLatLng.latitude - endLatLng.latitude) / Math.pow(2, power);
        double difLng = (startLatLng.longitude - endLatLng.longitude) / Math.pow(2, power);
        if(isForward){
            difLat = -difLat;
            difLng = -difLng;
        }
        Bitmap drawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.arrow_red)).getBitmap();
        MarkerOptions options = new MarkerOptions()
                .position(isForward ?  new LatLng(difLat + startLatLng.latitude, difLng + startLatLng.longitude) : new LatLng(difLat + endLatLng.latitude, difLng + endLatLng.longitude))
                .anchor(0.5f, 0.5f)
                .snippet(direction)
                .flat(true)
                .rotation((float) SphericalUtil.computeHeading(endLatLng, startLatLng))
                .visible(direction.equals("0") != isBack)
                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(drawable,
                        getScale(15), getScale(30), false)));
        (!direction.equals("0") ? backwardArrowList : forwardArrowList).add(mMap.addMarker(options));
    }

    /**
     * Converts dp to pixels by truncating dp × density; for example, 15 at density 2.75 gives 41.
     */
    private int getScale(int data) {
        Resources r = getResources();
        return (int) (data * r.getDisplayMetrics().density);
    }

    private void setListen() {
        // The header toggles the estimate table and swaps the arrow icon to match.
        time_table_title_layout.setOnClickListener(v -> {
            if (time_table_list_layout.getVisibility() == View.VISIBLE) {
                arrow.setImageResource(R.drawable.transport_open_icon);
                time_table_list_layout.setVisibility(View.GONE);
            } else {
                arrow.setImageResource(R.drawable.transport_close_icon);
                time_table_list_layout.setVisibility(View.VISIBLE);
            }
        });

        // The go and back labels only forward to the route tabs, so each direction switch runs
        // through one path.
        go.setOnClickListener(v -> routeA_layout.performClick());

        back.setOnClickListener(v -> routeB_layout.performClick());

        subtitle_layout.setOnClickListener(v -> {
            if (stopMarker != null) mMap.animateCamera(CameraUpdateFactory.newLatLng(stopMarker.getPosition()));
        });

        // While the route info panel is shown, all three action bar buttons are hidden; the second
        // tap or onBackPressed restores them.
        route_info_btn.setOnClickListener(v -> {
            if (routeInfo_layout.getVisibility() == View.VISIBLE) {
                img_refresh.setVisibility(View.VISIBLE);
                img_love.setVisibility(View.VISIBLE);
                img_stationInfo.setVisibility(View.VISIBLE);
                routeInfo_layout.setVisibility(View.GONE);
            } else {
                img_refresh.setVisibility(View.GONE);
                img_love.setVisibility(View.GONE);
                img_stationInfo.setVisibility(View.GONE);
                routeInfo_layout.setVisibility(View.VISIBLE);
            }
        });

        transport_info_btn.setOnClickListener(v -> switchToTrafficTransferFragment());

        mylocation_btn.setOnClickListener(v -> {
            if (myLocation != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
            else
                Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
        });

        // Acts only when direction "0" is not already shown (the go label is not white) and a
        // direction "0" line exists. It switches the map, updates the first adapter, rebuilds the
        // stop list for direction "0", marks rows, then clicks routeC to show that direction's
        // info text.
        routeA_layout.setOnClickListener(v -> {
            if (go.getCurrentTextColor() != Color.WHITE && polylineList1.size() > 0) {
                isBack = false;
                changeRoute(false);
                // The selected tab is marked by having no background, while the unselected one
                // gets the white rectangle.
                routeB_layout.setBackgroundResource(R.drawable.rectangle_white);
                routeA_layout.setBackgroundResource(0);
                busEstimatedTimeAdapter.setDirection(isBack);
                //get direction array
                EstimatedTimeList2.clear();
                for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                    if (result.Direction.equals("0")) {
                        Collections.addAll(EstimatedTimeList2, result.Stops);
                    }
                }
                busEstimatedTimeAdapter2.notifyDataSetChanged();
                scrollToStation();
                routeC_layout.performClick();
            }
        });

        // Mirrors routeA for direction "1": it requires the go label to be white, meaning
        // direction "0" is currently shown, and ends by clicking routeD.
        routeB_layout.setOnClickListener(v -> {
            if (go.getCurrentTextColor() == Color.WHITE && polylineList2.size() > 0) {
                isBack = true;
                changeRoute(true);
                routeA_layout.setBackgroundResource(R.drawable.rectangle_white);
                routeB_layout.setBackgroundResource(0);
                busEstimatedTimeAdapter.setDirection(isBack);
                //get direction array
                EstimatedTimeList2.clear();
                for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                    if (result.Direction.equals("1")) {
                        Collections.addAll(EstimatedTimeList2, result.Stops);
                    }
                }
                busEstimatedTimeAdapter2.notifyDataSetChanged();
                scrollToStation();
                routeD_layout.performClick();
            }
        });

        // Index 0 of the route info stops holds the direction "0" text; if it has not arrived or
        // is empty, only a toast is shown.
        routeC_layout.setOnClickListener(v -> {
            if (routeBusInfoStops[0] != null && routeBusInfoStops[0].length() >= 1) {
                routeD_layout.setBackgroundResource(R.drawable.rectangle_white);
                routeC_layout.setBackgroundResource(0);
                tv_direction.setText(routeBusInfoStops[0]);
            } else {
                Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            }
        });

        routeD_layout.setOnClickListener(v -> {
            if (routeBusInfoStops[1] != null && routeBusInfoStops[1].length() >= 1) {
                routeC_layout.setBackgroundResource(R.drawable.rectangle_white);
                routeD_layout.setBackgroundResource(0);
                tv_direction.setText(routeBusInfoStops[1]);
            } else {
                Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            }
        });

        tv_direction.setOnClickListener(v -> img_stationInfo.performClick());

        cl_direction.setOnClickListener(v -> switchToGoogleMap());
    }

    /**
     * Opens a geo URI at the selected stop with zoom 20 and the stop's Chinese name, URI-encoded,
     * as the query, restricted to the maps app package. If no activity resolves, a snackbar shows
     * for 3000 ms with an action that opens that package's app details settings.
     */
    private void switchToGoogleMap() {
        if (stopMarker == null) return;
        String uri = "geo:" + stopMarker.getPosition().latitude + "," + stopMarker.getPosition().longitude + "?z=20&q=";
        Uri gmmIntentUri = Uri.parse(uri + Uri.encode(stopHashMap.get(stopID).StopName.Zh_tw));
        Method.logE("gmmIntentUri", gmmIntentUri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Snackbar snackbar = Snackbar.make(cl_direction, getString(R.string.googleMap_permission), 3000);
            TextView textView = (TextView) (snackbar.getView().findViewById(R.id.snackbar_text));
            textView.setPadding(0, 0, 0, 0);
            textView.setTextSize(13);
            textView.setMaxLines(4);
            snackbar.setActionTextColor(getResources().getColor(R.color.blue_8AD1E9));
            snackbar.setAction(getText(R.string.go_to), v -> {
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.addCategory("android.intent.category.DEFAULT");
                i.setData(Uri.parse("package:com.google.android.apps.maps"));
                startActivity(i);
            });
            snackbar.getView().setAlpha(0.9f);
            snackbar.show();
        }
    }

    /**
     * Performs the full direction switch: stops the animation, restyles the labels, shows only the
     * target direction's markers, lines, buses and arrows, restarts the animation on a new grey
     * line, and reselects a stop in the new direction. The go label turning white marks direction
     * "0" as shown, and other handlers read that colour.
     */
    private void changeRoute(boolean tmp) { //tmp = isBack
        clearAnimation();
        go.setTextColor(tmp ? Color.GRAY : Color.WHITE);
        go.setBackgroundResource(tmp ? R.drawable.rectangle_shadow_green3 : R.drawable.rectangle_shadow_green2);
        back.setTextColor(tmp ? Color.WHITE : Color.GRAY);
        back.setBackgroundResource(tmp ? R.drawable.rectangle_shadow_orangle2 : R.drawable.rectangle_shadow_orangle3);
        boolean isOldStopSearch = false;
        for (Marker marker : stopMarkerList) {
            if (marker.getSnippet().equals(tmp ? "0" : "1")) marker.setVisible(false);
            else marker.setVisible(true);

            // A stop in the target direction whose Chinese name equals that of the selected stop
            // is selected directly. findStop reassigns stopMarker inside the loop, and since the
            // name stays the same, the last match wins.
            if (stopMarker != null
                    && marker.getSnippet().equals(tmp ? "1" : "0")
                    && stopHashMap.get(marker.getTitle()).StopName.Zh_tw.equals(stopHashMap.get(stopMarker.getTitle()).StopName.Zh_tw)
            ) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                findStop(marker);
                isOldStopSearch = true;
            }
        }

        for (Polyline polyline : polylineList1) {
            polyline.setVisible(!tmp);
        }
        for (Polyline polyline : polylineList2) {
            polyline.setVisible(tmp);
        }

        // isStop is cleared after clearAnimation so the new pass can loop again. The old grey
        // trail is removed and a fresh empty one is added before the animation starts.
        isStop = false;
        greyPolyLine.remove();
        PolylineOptions options = new PolylineOptions();
        options.color(Color.parseColor("#808080"));
        options.width(lineWidth);
        greyPolyLine = mMap.addPolyline(options);
        animatePolyLine(!tmp ? "0" : "1");

        for (Marker busMarker : busMarkerList) {
            if (busMarker.getSnippet().equals("0")) busMarker.setVisible(!tmp);
            else busMarker.setVisible(tmp);
        }

        for (Marker marker : forwardArrowList) {
            marker.setVisible(!tmp);
        }
        for (Marker marker : backwardArrowList) {
            marker.setVisible(tmp);
        }

        // If no stop shares the name, the nearest stop of the target direction by straight-line
        // distance is chosen. A distance of 0 doubles as "none found yet". For example, with
        // candidates 120 m and 80 m away, stopID ends on the 80 m stop, which is then selected and
        // centred.
        if (!isOldStopSearch && stopMarker != null) {
            float distance = 0;
            float[] results = new float[1];
            for (Marker newSnippetStopMarker : stopMarkerList) {
                if (newSnippetStopMarker.getSnippet().equals(tmp ? "1" : "0")) {
                    Location.distanceBetween(stopMarker.getPosition().latitude, stopMarker.getPosition().longitude,
                            newSnippetStopMarker.getPosition().latitude, newSnippetStopMarker.getPosition().longitude, results);
                    if (distance == 0 || results[0] < distance) {
                        stopID = newSnippetStopMarker.getTitle();
                        distance = results[0];
                    }
                }
            }
            for (Marker newSnippetStopMarker : stopMarkerList) {
                if (newSnippetStopMarker.getTitle().equals(stopID) && newSnippetStopMarker.getSnippet().equals(tmp ? "1" : "0")) {
                    findStop(newSnippetStopMarker);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(stopMarker.getPosition()));
                    break;
                }
            }
        }
    }

    /**
     * Changes only label styling and the visibility of markers, lines and arrows. Unlike
     * changeRoute, it leaves the animation, isBack, the adapters and the selection alone; the list
     * click that calls it selects a stop itself afterwards.
     */
    private void changeRoute2(boolean tmp) { //tmp = isBack
        go.setTextColor(tmp ? Color.GRAY : Color.WHITE);
        go.setBackgroundResource(tmp ? R.drawable.rectangle_shadow_green3 : R.drawable.rectangle_shadow_green2);
        back.setTextColor(tmp ? Color.WHITE : Color.GRAY);
        back.setBackgroundResource(tmp ? R.drawable.rectangle_shadow_orangle2 : R.drawable.rectangle_shadow_orangle3);
        for (Marker marker : stopMarkerList) {
            if (marker.getSnippet().equals(tmp ? "0" : "1")) marker.setVisible(false);
            else marker.setVisible(true);
        }

        for (Polyline polyline : polylineList1) {
            polyline.setVisible(!tmp);
        }
        for (Polyline polyline : polylineList2) {
            polyline.setVisible(tmp);
        }

        for (Marker busMarker : busMarkerList) {
            if (busMarker.getSnippet().equals("0")) busMarker.setVisible(!tmp);
            else busMarker.setVisible(tmp);
        }

        for (Marker marker : forwardArrowList) {
            marker.setVisible(!tmp);
        }
        for (Marker marker : backwardArrowList) {
            marker.setVisible(tmp);
        }
    }

    /**
     * The old marker's icon is restored before stopMarker is reassigned, because
     * resetStopMarkerIcon redraws whichever marker is stored there. The new stop's names,
     * distance, star icon and highlighted bitmap follow, and then the single estimate row is
     * rebuilt.
     */
    private void findStop(Marker marker) {
        resetStopMarkerIcon();
        stopMarker = marker;
        stopID = stopMarker.getTitle();
        stopName = stopHashMap.get(stopID).StopName.Zh_tw;
        stopNameEn = Objects.requireNonNull(stopHashMap.get(marker.getTitle())).StopName.En;
        stop_text.setText(language.contains("zh") ? stopName : stopNameEn);
        title_text.setText(language.contains("zh") ? stopName : stopNameEn);
        doDistanceGet(stopMarker.getPosition());

        //Change favorite icon
        if (stopHashMap.get(stopMarker.getTitle()).isLove) {
            img_love.setImageResource(R.drawable.transport_star_icon3);
        } else {
            img_love.setImageResource(R.drawable.transport_star_icon2);
        }

        //Change station icon
        if (isBusRouteSearch) {
            if (stopMarker.getTitle().equals(start)) {
                img_busStop.setImageResource(direction ? R.drawable.ic_bus_start_stop : R.drawable.ic_bus_end_stop);
            }else if (stopMarker.getTitle().equals(end)) {
                img_busStop.setImageResource(direction ? R.drawable.ic_bus_end_stop : R.drawable.ic_bus_start_stop);
            } else {
                img_busStop.setImageResource(R.drawable.ic_bus_selected_stop);
            }
        } else {
            img_busStop.setImageResource(R.drawable.ic_bus_selected_stop);
        }
        stopMarker.setRotation(0);
        stopMarker.setZIndex(1);
        stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));

        //Change Estimatd time
        EstimatedTimeList.clear();
        // The row is the route's own Stop object for the marker's direction and UID, which carries
        // the status and time written by the estimate callback. It is only looked up after
        // estimates have loaded; otherwise the placeholder below is used.
        if (busEstimatedTimeOfArrivalRes != null) {
            BreakDoubleFor:
            for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                if (result.Direction.equals(stopMarker.getSnippet())) {
                    for (Stop stop : result.Stops) {
                        if (stop.StopUID.equals(stopMarker.getTitle())) {
                            EstimatedTimeList.add(stop);
                            break BreakDoubleFor;
                        }
                    }
                }
            }
        }

        if (EstimatedTimeList.size() <= 0) {
            Stop stop = new Stop();
            stop.StopStatus = 0;
            stop.DirectionText = getDirectionText(go.getCurrentTextColor() == Color.WHITE);
            EstimatedTimeList.add(stop);
        }
        busEstimatedTimeAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the previously selected marker at z-index 0. In a route search the origin and
     * destination get their start/end icons back, and every other stop gets the plain stop icon.
     */
    private void resetStopMarkerIcon() {
        if (stopMarker != null) {
            if (isBusRouteSearch) {
                if (stopMarker.getTitle().equals(start)) {
                    img_busStop.setImageResource(direction ? R.drawable.ic_bus_start_stop : R.drawable.ic_bus_end_stop);
                }else if (stopMarker.getTitle().equals(end)) {
                    img_busStop.setImageResource(direction ? R.drawable.ic_bus_end_stop : R.drawable.ic_bus_start_stop);
                } else {
                    img_busStop.setImageResource(R.drawable.ic_bus_stop);
                }
                stopMarker.setRotation(0);
                stopMarker.setZIndex(0);
                stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));
            } else {
                img_busStop.setImageResource(R.drawable.ic_bus_stop);
                stopMarker.setRotation(0);
                stopMarker.setZIndex(0);
                stopMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, stopicon)));
            }
        }
    }

    /**
     * Type 5 is the same value sent with favourite requests. Without a selection, the first stop
     * of the first direction is sent instead, and no address is included.
     */
    private void switchToTrafficTransferFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putInt("region", region);
        if (stopMarker != null) {
            bundle.putString("stationName", stopHashMap.get(stopID).StopName.Zh_tw);
            bundle.putString("stationNameEn", stopHashMap.get(stopID).StopName.En);
            bundle.putString("stationID", stopID);
            bundle.putString("address", stopHashMap.get(stopID).StopName.Zh_tw);
            bundle.putDouble("Lat", stopMarker.getPosition().latitude);
            bundle.putDouble("Lng", stopMarker.getPosition().longitude);
        } else {
            bundle.putString("stationName", busStopOfRouteRes.result[0].Stops[0].StopName.Zh_tw);
            bundle.putString("stationNameEn", busStopOfRouteRes.result[0].Stops[0].StopName.En);
            bundle.putString("stationID", busStopOfRouteRes.result[0].Stops[0].StopUID);
            bundle.putDouble("Lat", busStopOfRouteRes.result[0].Stops[0].StopPosition.PositionLat);
            bundle.putDouble("Lng", busStopOfRouteRes.result[0].Stops[0].StopPosition.PositionLon);
        }
        switchTo(new TrafficTransferFragment(), bundle);
    }

    /**
     * Opens BNContentActivity with the login fragment enum inside a nested bundle extra named
     * "Bundle".
     */
    private void changeToLoginFragment() {
        // To Login
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Requests only the listed fields for vehicles whose RouteUID equals this route. A response of
     * exactly "[]\n" counts as empty and leaves the existing bus markers on the map; any other
     * response removes them and draws new ones.
     */
    private void doBusRealTimeByFrequency() {
        String api = (region == 0 ? "Bus/RealTimeByFrequency/InterCity" : "Bus/RealTimeByFrequency/City/" + PTXArray.City_En[region]);
        String filter = "RouteUID eq '" + routeID + "'";
        PTXGet.getInstance().get(api, "PlateNumb,Direction,BusPosition,Azimuth,DutyStatus,BusStatus", filter, false, json -> {
            if (!json.equals("[]\n")) {
                BusRealTimeByFreqencyRes busRealTimeByFreqencyRes = new Gson().fromJson("{result:" + json + "}", BusRealTimeByFreqencyRes.class);

                for (Marker busMarker : busMarkerList) {
                    busMarker.remove();
                }

                for (BusRealTimeByFreqencyRes.Result result : busRealTimeByFreqencyRes.result) {
                    // Only entries with BusStatus, DutyStatus and BusPosition present, BusStatus
                    // "0" and DutyStatus other than "2" are drawn.
                    if (result.BusStatus != null && result.DutyStatus != null && result.BusPosition != null
                            && result.BusStatus.equals("0") && !result.DutyStatus.equals("2")) {
                        // The plate is written into the shared busicon view before rendering, so
                        // each marker bitmap shows its own plate.
                        tv_licensePlate.setText(result.PlateNumb);
                        LatLng pos = new LatLng(result.BusPosition.PositionLat, result.BusPosition.PositionLon);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(pos)
                                .anchor(0.5f, 0.5f)
                                .visible((result.Direction.equals("0") ? go.getCurrentTextColor() == Color.WHITE : back.getCurrentTextColor() == Color.WHITE))
                                .snippet(result.Direction)
                                .zIndex(2)
                                .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, busicon)));
                        Marker marker = mMap.addMarker(markerOptions);
                        busMarkerList.add(marker);
                    }
                }
            }
        });
    }

    /**
     * Uses the trimmed route name in the API path. A non-empty response replaces the description
     * fallback in getDirectionText, and the four tab labels are set in every case, from whichever
     * source is available.
     */
    private void doBusRouteCity() {
        String api = region == 0 ? "Bus/Route/InterCity/" + routeName : "Bus/Route/City/" + PTXArray.City_En[region] + "/" + routeName;
        PTXGet.getInstance().get(api, "DepartureStopNameZh,DepartureStopNameEn,DestinationStopNameZh,DestinationStopNameEn", false, json -> {
            if (!json.equals("[]\n")) {
                busRouteCityRes = new Gson().fromJson("{results:" + json + "}", BusRouteCityRes.class);
            }

            SpannableString towardDestination = new SpannableString(getString(R.string.to) + " " + getDirectionText(true));
            setTextFormat(towardDestination);
            SpannableString towardDeparture = new SpannableString(getString(R.string.to) + " " + getDirectionText(false));
            setTextFormat(towardDeparture);
            TextView textView = findViewById(R.id.routeA_text);
            textView.setText(towardDestination);
            textView = findViewById(R.id.routeB_text);
            textView.setText(towardDeparture);
            textView = findViewById(R.id.routeC_text);
            textView.setText(towardDestination);
            textView = findViewById(R.id.routeD_text);
            textView.setText(towardDeparture);

        });
    }

    /**
     * Treats the text as Chinese when its first character is not a Latin letter. The first
     * character (Chinese) or the first two characters (otherwise) are shrunk to 80%, and the rest
     * is coloured black. For example, "To X" shrinks "To" and leaves " X" black.
     */
    private void setTextFormat(SpannableString str) {
        int SuperscriptBegin = 0;
        int TargetBegin = 0;

        boolean isChinese = !str.toString().substring(0, 1).matches("[A-Za-z]");

        if (isChinese) {
            SuperscriptBegin = 0;
            TargetBegin = 1;
        } else {
            SuperscriptBegin = 0;
            TargetBegin = 2;
        }
        str.setSpan(new RelativeSizeSpan(0.8f), SuperscriptBegin, TargetBegin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(Color.BLACK), TargetBegin, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * true returns the destination terminal name and false the departure name, taken from the
     * first route result in the current language. Without route data, description is split at " -
     * ": for "A - B", true gives the text after the separator ("B") and false the text before it
     * ("A").
     */
    private String getDirectionText(boolean isBack) {
        String str = "";
        if (busRouteCityRes != null) {
            if (language.contains("zh")) {
                if (isBack) {
                    str = busRouteCityRes.results[0].DestinationStopNameZh;
                } else {
                    str = busRouteCityRes.results[0].DepartureStopNameZh;
                }
            } else {
                if (isBack) {
                    str = busRouteCityRes.results[0].DestinationStopNameEn;
                } else {
                    str = busRouteCityRes.results[0].DepartureStopNameEn;
                }
            }
        } else {
            if (isBack) {
                str = description.substring(description.indexOf(" - ") + 3);
            } else {
                str = description.substring(0, description.indexOf(" - "));
            }
        }

        return str;
    }

    /**
     * Fetches arrival estimates for this route, keeps the usable entries, converts counting
     * entries to times relative to now, copies them onto the route's Stop objects, rebuilds the
     * selected row and restarts the timer. The loading dialog is dismissed at the end of the
     * callback.
     */
    private void doBusEstimatedTimeOfArrival() {
        String api = region == 0 ? "Bus/EstimatedTimeOfArrival/InterCity" : "Bus/EstimatedTimeOfArrival/City/" + PTXArray.City_En[region];
        String filter = "RouteUID eq '" + routeID + "'";
        String select = "RouteUID,StopUID,EstimateTime,StopStatus,UpdateTime,StopName,Direction,PlateNumb";
        PTXGet.getInstance().get(api, select, filter, "StopStatus,EstimateTime,Direction,StopSequence", false, json -> {
            // Responses that arrive after the activity has started finishing are ignored.
            if (!isFinishing()) {
                if (!json.equals("[]\n")) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        // Walks backwards so that removing an element does not shift entries not
                        // yet visited. Entries containing neither the StopStatus nor the
                        // EstimateTime key are dropped.
                        for (int i = jsonArray.length() - 1; i >= 0; --i) {
                            if (!jsonArray.get(i).toString().contains("StopStatus") && !jsonArray.get(i).toString().contains("EstimateTime")) {
                                jsonArray.remove(i);
                            }
                        }
                        if (jsonArray.length() <= 0) return;
                        busEstimatedTimeOfArrivalRes = new Gson().fromJson("{result:" + jsonArray.toString() + "}", BusEstimatedTimeOfArrivalRes.class);

                        boolean isValueExist = false;
                        for (BusEstimatedTimeOfArrivalResult result : busEstimatedTimeOfArrivalRes.result) {
                            // If every entry has status 0 and no positive time, the response is
                            // treated as carrying no data and nothing is updated.
                            if (result.StopStatus != 0 || result.EstimateTime > 0) {
                                isValueExist = true;
                                break;
                            }
                        }
                        if (!isValueExist) return;

                        // The current instant is taken once. The same calendar is then reused with
                        // its fields reset from each entry's UpdateTime.
                        calendar = Calendar.getInstance();
                        calendar.setTimeZone(timeZone);
                        currentTimeInMillis = calendar.getTimeInMillis();
                        for (BusEstimatedTimeOfArrivalResult result : busEstimatedTimeOfArrivalRes.result) {
                            // Entries with status 0 and a non-negative time become status 5, which
                            // the timer counts down; in region 4, entries with an empty plate are
                            // skipped. UpdateTime is read at fixed offsets of a
                            // yyyy-MM-ddTHH:mm:ss prefix, and the seconds elapsed since then are
                            // subtracted. For example, 300 s updated 30 s ago becomes 270.
                            if (result.StopStatus == 0 && result.EstimateTime >= 0 && !(region == 4 && result.PlateNumb.equals(""))) {
                                result.StopStatus = 5;
                                Year = Integer.valueOf(result.UpdateTime.substring(0, 4));
                                Mounth = Integer.valueOf(result.UpdateTime.substring(5, 7));
                                Day = Integer.valueOf(result.UpdateTime.substring(8, 10));
                                Hour = Integer.valueOf(result.UpdateTime.substring(11, 13));
                                Minute = Integer.valueOf(result.UpdateTime.substring(14, 16));
                                Second = Integer.valueOf(result.UpdateTime.substring(17, 19));
                                calendar.set(Year, Mounth - 1, Day, Hour, Minute, Second);
                                timeInMillis = calendar.getTimeInMillis();
                                result.EstimateTime -= (int) ((currentTimeInMillis - timeInMillis) / 1000);
                            }
                        }

                        // Rebuilds the selected row from the route's Stop objects so the adapter
                        // shows the shared object that the timer decrements.
                        if (stopMarker != null) {
                            EstimatedTimeList.clear();
                            BreakDoubleFor:
                            for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                                if (result.Direction.equals(stopMarker.getSnippet())) {
                                    for (Stop stop : result.Stops) {
                                        if (stop.StopUID.equals(stopMarker.getTitle())) {
                                            EstimatedTimeList.add(stop);
                                            break BreakDoubleFor;
                                        }
                                    }
                                }
                            }
                        }

                        // For each route stop, the first estimate with the same UID and direction
                        // supplies its status and time. Stops without a match keep their previous
                        // values.
                        for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                            for (Stop stop : result.Stops) {
                                for (BusEstimatedTimeOfArrivalResult etaResult : busEstimatedTimeOfArrivalRes.result) {
                                    if (stop.StopUID.equals(etaResult.StopUID) &&
                                            result.Direction.equals(etaResult.Direction)) {
                                        stop.StopStatus = etaResult.StopStatus;
                                        stop.EstimateTime = etaResult.EstimateTime;
                                        break;
                                    }
                                }
                            }
                        }

                        // If no row was found but a stop is selected, a placeholder with
                        // StopStatus 0 is shown instead.
                        if (EstimatedTimeList.size() <= 0 && !stopID.equals("")) {
                            Stop stop = new Stop();
                            stop.StopStatus = 0;
                            stop.DirectionText = getDirectionText(go.getCurrentTextColor() == Color.WHITE);
                            EstimatedTimeList.add(stop);
                            busEstimatedTimeAdapter.notifyDataSetChanged();
                        }

                        setBusTimer();
                    } catch (Exception e) {
                        // Any parse or lookup error is only logged, and the rest of the update is
                        // skipped.
                        Method.logE("test_routeMap", e.toString());
                    }
                } else {
                    if (EstimatedTimeList.size() <= 0 && !stopID.equals("")) {
                        Stop stop = new Stop();
                        stop.StopStatus = 0;
                        stop.DirectionText = getDirectionText(go.getCurrentTextColor() == Color.WHITE);
                        EstimatedTimeList.add(stop);
                        busEstimatedTimeAdapter.notifyDataSetChanged();
                    }
                }
            }
            DialogManager.getInstance().cancelLoading();
        });
    }

    /**
     * Runs a 90 s countdown with 1 s ticks. i is a one-element array so the anonymous timer can
     * change it. Any earlier timer is cancelled first so stops are never decremented twice per
     * second.
     */
    public void setBusTimer() {
        final int[] i = {0};
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Refetches on ticks 10, 20, 30 and so on. Each successful estimate response calls
                // setBusTimer again, which starts a new timer and restarts the count from 0.
                if (i[0] != 0 && i[0] % 10 == 0) {
                    doBusRealTimeByFrequency();
                    doBusEstimatedTimeOfArrival();
                }

                for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                    for (Stop stop : result.Stops) {
                        // Only status 5 stops, converted in the estimate callback, lose one second
                        // per tick.
                        if (stop.StopStatus == 5) --stop.EstimateTime;
                    }
                }

                busEstimatedTimeAdapter.notifyDataSetChanged();
                busEstimatedTimeAdapter2.notifyDataSetChanged();
                reflash_time.setText(getString(R.string.unit_time_update, i[0]));
                // Both labels show the same count; the post-increment on the second one advances
                // the count for the next tick.
                reflash_time2.setText(getString(R.string.unit_time_update, i[0]++));
            }

            // When the timer finishes, every stop's status is reset to 0 so no stale countdown is
            // shown and the page asks for a refresh.
            public void onFinish() {
                reflash_time.setText(getString(R.string.refresh_page_msg));
                reflash_time2.setText(getString(R.string.refresh_page_msg));
                for (BusStopOfRouteRes.Result result : busStopOfRouteRes.result) {
                    for (Stop stop : result.Stops) {
                        stop.StopStatus = 0;
                    }
                }
                busEstimatedTimeAdapter.notifyDataSetChanged();
                busEstimatedTimeAdapter2.notifyDataSetChanged();
            }
        };
        countDownTimer.start();
    }

    /**
     * Shows the distance and time rows. Without a known location they show "unable" messages;
     * otherwise a walking request runs and its callback writes the result on the UI thread.
     */
    private void doDistanceGet(LatLng destination) {
        distance_layout.setVisibility(View.VISIBLE);
        predict_layout.setVisibility(View.VISIBLE);
        if (myLocation == null) {
            distance_text.setText(getString(R.string.unable_estimate));
            predict_text.setText(getString(R.string.unable_get_position));
        } else {
            distance_text.setText(getString(R.string.estimating));
            predict_text.setText("...");

            DistanceGet.getInstance().get(new com.google.maps.model.LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                    new com.google.maps.model.LatLng(destination.latitude, destination.longitude),
                    TravelMode.WALKING,
                    (distanceMatrixRes) -> {
                        try {
                            runOnUiThread(() -> {
                                // For an OK result, distances over 1000 m use the library's
                                // readable text and shorter ones use the meter resource (850 m
                                // gives the meter string with 850). Durations over 60 s use
                                // readable text and shorter ones use seconds.
                                if (distanceMatrixRes.rows[0].elements[0].status.equals("OK")) {
                                    if (distanceMatrixRes.rows[0].elements[0].distance.inMeters > 1000)
                                        distance_text.setText(distanceMatrixRes.rows[0].elements[0].distance.humanReadable);
                                    else
                                        distance_text.setText(getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters));

                                    if (distanceMatrixRes.rows[0].elements[0].duration.inSeconds > 60)
                                        predict_text.setText(distanceMatrixRes.rows[0].elements[0].duration.humanReadable);
                                    else
                                        predict_text.setText(getString(R.string.unit_second_with_space, distanceMatrixRes.rows[0].elements[0].duration.inSeconds));
                                } else {
                                    // Any other status is split at a comma, with the first part
                                    // shown as the distance and the second as the time.
                                    String[] str = distanceMatrixRes.rows[0].elements[0].status.split(",");
                                    distance_text.setText(str[0]);
                                    predict_text.setText(str[1]);
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
            );
        }
    }

    /**
     * Requests the favourite list (type 5, mode 2) with the current location, or 0,0 when none is
     * known. The answer arrives in update() as a StationRecordRes, and any exception here is
     * silently ignored.
     */
    private void doStationRecord() {
        try {
            StationRecordReq stationRecordReq = new StationRecordReq();
            stationRecordReq.type = 5;
            stationRecordReq.mode = 2;
            stationRecordReq.location = new Position();
            if (myLocation != null) {
                stationRecordReq.location.lat = myLocation.getLatitude();
                stationRecordReq.location.lng = myLocation.getLongitude();
            } else {
                stationRecordReq.location.lat = 0d;
                stationRecordReq.location.lng = 0d;
            }
            DataManager.getInstance().updateStationRecordData(stationRecordReq);
        } catch (Exception e) {

        }
    }

    /**
     * Callers pass mode 3 to add and mode 4 to remove, together with the stop UID, route names and
     * route ID. Any exception is silently ignored.
     */
    private void doStationRecordUpdate(int mode, String station) {
        try {
            StationRecordUpdateReq stationRecordUpdateReq = new StationRecordUpdateReq();
            stationRecordUpdateReq.type = 5;
            stationRecordUpdateReq.region = region;
            stationRecordUpdateReq.mode = mode;
            stationRecordUpdateReq.stationID = station;
            stationRecordUpdateReq.routeName = new NameType();
            stationRecordUpdateReq.routeName.Zh_tw = routeName;
            stationRecordUpdateReq.routeName.En = routeNameEn;
            stationRecordUpdateReq.routeID = routeID;
            DataManager.getInstance().updateStationRecordUpdateData(stationRecordUpdateReq);
        } catch (Exception e) {

        }
    }

    private void doRouteBusInfo() {
        RouteBusInfoReq routeBusInfoReq = new RouteBusInfoReq();
        routeBusInfoReq.routeID = routeID;
        DataManager.getInstance().updateRouteBusInfoData(routeBusInfoReq);
    }

    /**
     * Dispatches DataManager results by their runtime type. Route info only applies when its
     * routeID matches and its status is 0. Favourite lists only apply with status 0, mode 2 and
     * type 5. Successful favourite updates in mode 3 or 4 trigger a reload of the list.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof RouteBusInfoRes) {
            RouteBusInfoRes routeBusInfoRes = (RouteBusInfoRes) arg;
            if (routeBusInfoRes.routeID.equals(routeID)) {
                if (routeBusInfoRes.status == 0) {
                    routeBusInfoStops[0] = routeBusInfoRes.result.stops[0];
                    routeBusInfoStops[1] = routeBusInfoRes.result.stops[1];

                    // The info text follows the direction on screen: index 1 for direction "1" and
                    // index 0 otherwise.
                    tv_direction.setText(isBack ? routeBusInfoStops[1] : routeBusInfoStops[0]);

                    String tmpStr = routeBusInfoRes.result.priceDescription;
                    // The fare buffer text is appended on its own line only when it is non-empty.
                    if (routeBusInfoRes.result.fareBuffer.length() > 0)
                        tmpStr += "\n" + routeBusInfoRes.result.fareBuffer;
                    TextView textView = findViewById(R.id.fare);
                    textView.setText(tmpStr);

                    // A non-empty timetable array is read at indices 0 to 5, with the first three
                    // going to the "first" fields and the last three to the "last" fields.
                    if (routeBusInfoRes.result.weekdayTime != null && routeBusInfoRes.result.weekdayTime.length > 0) {
                        textView = findViewById(R.id.weekday_first1);
                        textView.setText(routeBusInfoRes.result.weekdayTime[0]);
                        textView = findViewById(R.id.weekday_first2);
                        textView.setText(routeBusInfoRes.result.weekdayTime[1]);
                        textView = findViewById(R.id.weekday_first3);
                        textView.setText(routeBusInfoRes.result.weekdayTime[2]);

                        textView = findViewById(R.id.weekday_last1);
                        textView.setText(routeBusInfoRes.result.weekdayTime[3]);
                        textView = findViewById(R.id.weekday_last2);
                        textView.setText(routeBusInfoRes.result.weekdayTime[4]);
                        textView = findViewById(R.id.weekday_last3);
                        textView.setText(routeBusInfoRes.result.weekdayTime[5]);
                    }

                    if (routeBusInfoRes.result.holidayTime != null && routeBusInfoRes.result.holidayTime.length > 0) {
                        textView = findViewById(R.id.holiday_first1);
                        textView.setText(routeBusInfoRes.result.holidayTime[0]);
                        textView = findViewById(R.id.holiday_first2);
                        textView.setText(routeBusInfoRes.result.holidayTime[1]);
                        textView = findViewById(R.id.holiday_first3);
                        textView.setText(routeBusInfoRes.result.holidayTime[2]);

                        textView = findViewById(R.id.holiday_last1);
                        textView.setText(routeBusInfoRes.result.holidayTime[3]);
                        textView = findViewById(R.id.holiday_last2);
                        textView.setText(routeBusInfoRes.result.holidayTime[4]);
                        textView = findViewById(R.id.holiday_last3);
                        textView.setText(routeBusInfoRes.result.holidayTime[5]);
                    }

                    // Lists each operator as its Chinese name, a colon and its phone number, one
                    // per line.
                    if(routeBusInfoRes.result.operators != null && routeBusInfoRes.result.operators.length > 0){
                        StringBuilder stringBuilder = new StringBuilder();
                        for(RouteBusInfoRes.Operator operator : routeBusInfoRes.result.operators){
                            stringBuilder.append(operator.name.Zh_tw);
                            stringBuilder.append(":");
                            stringBuilder.append(operator.phone);
                            stringBuilder.append("\n");
                        }
                        textView = findViewById(R.id.phone);
                        textView.setText(stringBuilder.toString());
                    }
                }
            }
        } else if (arg instanceof StationRecordRes) {
            StationRecordRes stationRecordRes = (StationRecordRes) arg;
            if (stationRecordRes.status != 0) return;

            if (stationRecordRes.mode == 2 && stationRecordRes.type == 5) {
                runOnUiThread(() ->
                {
                    StationRecordRes.Result[] results = stationRecordRes.results;
                    for (StationRecordRes.Result result : results) {
                        // Only sets isLove to true for stations on this route. Removals are
                        // reflected by the local flip done before the update request.
                        if (stopHashMap.containsKey(result.stationID)) {
                            stopHashMap.get(result.stationID).isLove = true;
                        }
                    }

                    // The star icon is refreshed for the selected stop, and the list adapter is
                    // redrawn so its rows show the new flags.
                    if (stopMarker != null) {
                        if (stopHashMap.get(stopMarker.getTitle()).isLove) {
                            img_love.setImageResource(R.drawable.transport_star_icon3);
                        } else {
                            img_love.setImageResource(R.drawable.transport_star_icon2);
                        }
                    }

                    busEstimatedTimeAdapter2.notifyDataSetChanged();
                });
            }
        } else if (arg instanceof StationRecordUpdateRes) {
            StationRecordUpdateRes stationRecordUpdateRes = (StationRecordUpdateRes) arg;
            if (stationRecordUpdateRes.status != 0) return;

            // A successful add or remove reloads the full favourite list so the flags match the
            // server.
            if (stationRecordUpdateRes.mode == 3 || stationRecordUpdateRes.mode == 4) {
                doStationRecord();
            }
        }
    }

    /**
     * Back closes layers in order: support fragments first, then the stop list, then the route
     * info panel. Only after that does it finish with result code 101 carrying the stop names, the
     * distance and time texts, and the coordinates when a stop is selected.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();//這行一定要有,否則從那頁回來時, 堆疊還在
            // Popping the last fragment returns to the map, so the action bar is rebuilt and
            // favourites are reloaded when no stored record exists.
            setActionBar();
            if (!DataManager.getInstance().getAPIRecord("StationRecord52", StationRecordRes.class, true)) {
                doStationRecord();
            }
        } else if (estimatedTime_layout.getVisibility() == View.VISIBLE) {
            img_stationInfo.setImageResource(R.drawable.transport_history_icon3);
            img_love.setVisibility(View.VISIBLE);
            estimatedTime_layout.setVisibility(View.GONE);
        } else if (routeInfo_layout.getVisibility() == View.VISIBLE) {
            img_refresh.setVisibility(View.VISIBLE);
            img_love.setVisibility(View.VISIBLE);
            img_stationInfo.setVisibility(View.VISIBLE);
            routeInfo_layout.setVisibility(View.GONE);
        } else {
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("stopName", stopName);
            bundle.putString("stopNameEn", stopNameEn);
            bundle.putString("distance", distance_text.getText().toString());
            bundle.putString("predict", predict_text.getText().toString());
            if (stopMarker != null) {
                bundle.putDouble("lat", stopMarker.getPosition().latitude);
                bundle.putDouble("lng", stopMarker.getPosition().longitude);
            }
            i.putExtras(bundle);
            setResult(101, i);
            finish();
        }
    }

    /**
     * Turns off the location layer and clears the map, stops receiving DataManager updates, then
     * stops the line animation and the countdown before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if(mMap != null){
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }
        DataManager.getInstance().deleteObserver(this);
        clearAnimation();
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Slides the direction panel out and hides it when the slide ends, then unregisters itself;
     * the marker click handler registers it again when the panel reopens.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (cl_direction.getVisibility() == View.VISIBLE) {
            ViewAnimation.slideRight(this, cl_direction, 100L, status -> {
                if (status == ViewAnimation.AnimationStatus.OnAnimationEnd) {
                    cl_direction.setVisibility(View.GONE);
                }
            });
            mMap.setOnMapClickListener(null);
        }
    }
}

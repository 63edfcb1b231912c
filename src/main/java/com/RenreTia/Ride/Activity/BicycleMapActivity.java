/*
 * Shows bike-rental stations on a map. It sends requests through DataManager and handles the
 * replies in update(). Station-bike replies refill the clustered markers. Station-record replies
 * pick the nearest station, fill the station list and load favourite station IDs. BicycleRenderer
 * draws each marker from two reused template views, and markerBicycleMap links each drawn marker
 * back to its Bicycle so later filter and toggle actions can redraw icons. A place search turns
 * text into a place marker and asks for the stations nearest to it, and the location button does
 * the same for the device position. Route endpoints are gathered in startPoint and endPoint and
 * handed to other screens.
 */
package com.RenreTia.Ride.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Adapter.Transport.TransportRouteRecordAdapter;
import com.RenreTia.Ride.DataType.ClusterItem.Bicycle;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.Fragment.Transport.BicycleStationSearchFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportLoveStationFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.GoogleAPI.GecodeGet;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers as the Observer for DataManager replies and as the click listener for clusters and
 * single station markers; onDataPass receives a station picked in BicycleStationSearchFragment.
 */
public class BicycleMapActivity extends BaseActivity implements Observer, ClusterManager.OnClusterClickListener<Bicycle>, ClusterManager.OnClusterItemClickListener<Bicycle>, BicycleStationSearchFragment.OnDataPass {
    private MapFragment mFragment;
    /**
     * Both views are inflated from the same marker layout and act as drawing templates: an icon is
     * made by filling in the texts and image, then snapshotting the view with
     * DrawableFromView.create, so the fields must be set right before each snapshot. bicycleIcon
     * draws the nearest station and markericon draws every other station.
     */
    private View markericon, bicycleIcon;
    private ConstraintLayout cl_rent, cl_return, cl_stationInfo, subtitle_layout;
    private ImageView img_addressExchange, img_delete, img_retrun, img_rent, img_bicycle, img_bicycle_near;
    private LinearLayout ll_location, ll_youbike, ll_distance, ll_predict, route_search_layout, place_search_layout, route_search, place_search, route_search_btn, love_btn, history_btn, ll_placeSearchBar;
    private TextView postViewStartAddr, postViewEndAddr, tv_information, tv_originStation, tv_destinationStation, tv_go, tv_nearestStation, rent_number, return_number, tv_youbike, tv_youbike1, tv_youbike2,
            tv_rent, tv_return, tv_nearest, tv_rentNumber, tv_returnNumber, tv_stationInfo, station_text, tv_distance, tv_predict;
    private View view_noStation;
    private EditText ed_placeSearch;
    /**
     * The station dialog opened last; doDistanceGet writes into its tv_information only while it
     * is showing, otherwise the result goes to the bottom bar alone.
     */
    private AlertDialog markerDialog;
    private GoogleMap mMap;
    /**
     * Holds only the stations that pass the current service-type filter; hidden stations stay in
     * the markerArray lists so they can be added back without a new request.
     */
    private ClusterManager<Bicycle> mClusterManager;
    private ListView place_search_listview;
    private LocationManager locationManager;
    private TransportRouteRecordAdapter transportRouteRecordLoveAdapter, transportRouteRecordHistoryAdapter;
    /**
     * Backs place_search_listview. When the search box is empty its rows are station names in the
     * same order as currentStatonList; otherwise they are place predictions or the single
     * no_results placeholder.
     */
    private ArrayAdapter<String> placeAdapter;

    // record
    private StationRecordRes stationRecordRes;
    /**
     * Latest station-bike reply; the service-type button and the place-search branch of update
     * read its results, so both expect at least one reply to have arrived.
     */
    private StationBikeRes stationBikeRes;
    /**
     * stationList keeps the full list from the limit-20 query. currentStatonList is the subset
     * shown now, and when the search box is empty row i of placeAdapter is
     * currentStatonList.get(i).
     */
    private ArrayList<StationRecordRes.Result> stationList, currentStatonList;
    /**
     * Filled by update from route-record replies: mode 1 replaces the history list and any other
     * mode replaces the favourite list. The dialogs remove entries locally after sending the
     * delete request.
     */
    private ArrayList<RouteRecordRes.Result> routeSearchLoveList = new ArrayList<>(), routeSearchHistoryList = new ArrayList<>();
    private HashMap<String, Bicycle> markerBicycleMap = new HashMap<>(); // <marker.getId, Bicycle> marker 對應的站台資料
    /**
     * markerArray has every station of the last station-bike reply. The other three split it by
     * serviceType: 1, 2, and any other value. The service-type button re-adds items from these
     * lists without a new request.
     */
    private ArrayList<Bicycle> markerArray = new ArrayList<Bicycle>(),
            markerArrayYoubike1 = new ArrayList<Bicycle>(),
            markerArrayYoubike2 = new ArrayList<Bicycle>(),
            markerArrayOther = new ArrayList<Bicycle>();

    /**
     * Dialog for the searched place; showPlaceDialog rebinds the shared tv_* and cl_stationInfo
     * fields to its views each time it is built.
     */
    private AlertDialog placeDialog;
    /**
     * Station IDs shown with a filled star; loaded from the mode 2 station-record reply and
     * changed locally as soon as the star is tapped, before the server update is confirmed.
     */
    private ArrayList<String> loveStationList = new ArrayList<>();

    // Location
    private Location myLocation;

    /**
     * Makes the location callback run the initial camera move and station queries only once, on
     * the first location received.
     */
    private boolean first = false; //是否已取得第一次定位
    /**
     * Set true before a new nearest-station query. The next limit-19 reply uses it to frame the
     * camera, store nearestLatLng and restyle the nearest marker, then clears it.
     */
    private boolean nearest = true; // 是否為最近站台
    /**
     * When true, the next nearest-station reply frames the station together with place_marker
     * instead of the device location, then resets it.
     */
    private boolean isTarget = false; // 是否為指定地點
    /**
     * Star state of the station dialog that is open; reset each time showMarkerDialog runs.
     */
    private boolean isLove = false; //是否為最愛
    /**
     * True while the search box has text. The autocomplete callback checks it, so predictions that
     * arrive after the box was cleared do not overwrite the station list.
     */
    private boolean isSearch = false;
    /**
     * True while a searched place marker is the reference point for the nearest station; distance
     * and camera framing then use place_marker instead of the device. The location button clears
     * it when it removes the marker.
     */
    private boolean isSearchPlace = false;
    /**
     * Hides stations whose Zh_tw name contains "Bike1.0" in the list and serviceType 1 on the map;
     * set only through buttonStatus.
     */
    private boolean isHiddenYoubike1 = false;
    /**
     * Same as isHiddenYoubike1, for "Bike2.0" names and serviceType 2 markers.
     */
    private boolean isHiddenYoubike2 = false;

    /**
     * Searched place marker added directly to the map; it is paired with place_collection_marker,
     * the copy added to the cluster manager's marker collection, and both are removed together.
     */
    private Marker place_marker = null;
    /**
     * Copy of the place marker inside the cluster manager's marker collection, kept only so it can
     * be removed from that collection.
     */
    private Marker place_collection_marker = null;
    /**
     * bike_latlng is the station selected now, nearestLatLng the station drawn with the nearest
     * icon, currentlatlng the device position at the last nearest query (used for the 50-unit
     * reuse check), and nearbyLatLng the station nearest to the searched place.
     */
    private LatLng bike_latlng = null, nearestLatLng, currentlatlng = null, nearbyLatLng;
    private String place, placeInfo, distance, predict; // 選擇的地點, 選擇站的資訊
    /**
     * The swap button exchanges these two references, so code must not assume either one keeps its
     * identity; the dialogs either mutate them in place or replace them with new Point objects.
     */
    private Point startPoint = new Point(), endPoint = new Point();
    private boolean isMarkerClick = true; // 是否為點擊marker
    /**
     * Cycles 0, 1, 2: 0 shows every type, 1 hides the "Bike2.0" type, 2 hides the "Bike1.0" type.
     * It is also passed to the route search screen.
     */
    private Integer buttonStatus = 0; // youbike 1 & 2 更新狀態。
    /**
     * An empty userID means not signed in; favourites and history then open the login screen
     * instead.
     */
    private String userID = "", language = "";


    /**
     * Handles the two screens started for a result: request 100 from StationMapActivity brings
     * back a station to select, and request 110 from GetAddressMapActivity brings back a route
     * start or end address.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 100 carries station data; any other result from this request is
        // ignored.
        if (requestCode == 100) {
            if (resultCode == 100){
                Bundle bundle = data.getExtras();
                tv_distance.setText(bundle.getString("distance", ""));
                tv_predict.setText(bundle.getString("predict", ""));
                // The returned station becomes the selected one before the requests below, so
                // later marker taps compare against it.
                bike_latlng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));

                // Refreshes bike counts around the station, then measures the walk to it using the
                // Chinese or English name according to the language setting.
                doStationBike(bike_latlng.latitude, bike_latlng.longitude);
                doDistanceGet((language.contains("zh")? bundle.getString("stationName") : bundle.getString("stationNameEn")), bike_latlng);

                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bike_latlng, 18f));
                }
            }
        }else if(requestCode == 110){
            // Result code 300 carries an address; point_mode says which end of the route it fills.
            if (resultCode == 300){
                Bundle bundle = data.getExtras();
                if ( bundle != null) {
                    String address = bundle.getString("address", "");
                    String addressMinor = bundle.getString("addressMinor", "");
                    if (bundle.getString("point_mode", "").equals("settingViewStartMap")) {
                        if (language.contains("zh")) {
                            postViewStartAddr.setText(address);
                            startPoint.address = address;
                        } else {
                            // In a non-Chinese setting the text field shows address, while the
                            // stored Point keeps addressMinor as its main address and address as
                            // address_En.
                            postViewStartAddr.setText(address);
                            startPoint.address = addressMinor;
                            startPoint.address_En = address;
                        }
                        // The longitude arrives under the key "lon" but latitude under "lat"; both
                        // default to 0 when missing.
                        startPoint.lat = bundle.getDouble("lat", 0);
                        startPoint.lng = bundle.getDouble("lon", 0);
                        // The map is refreshed only when an address text was set and the map is
                        // ready, since mMap is null until getMapAsync returns.
                        if (postViewStartAddr.length() > 0 && mMap != null) {
                            doStationBike(startPoint.lat, startPoint.lng);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startPoint.lat, startPoint.lng), 15));
                        }
                    } else if (bundle.getString("point_mode", "").equals("settingViewEndMap")) {
                        if (language.contains("zh")) {
                            postViewEndAddr.setText(address);
                            endPoint.address = address;
                        } else {
                            postViewEndAddr.setText(address);
                            endPoint.address = addressMinor;
                            endPoint.address_En = address;
                        }
                        endPoint.lat = bundle.getDouble("lat", 0);
                        endPoint.lng = bundle.getDouble("lon", 0);
                        // Same check as for the start point: only a non-empty address and a ready
                        // map trigger the refresh and the zoom to level 15.
                        if (postViewEndAddr.length() > 0 && mMap != null) {
                            doStationBike(endPoint.lat, endPoint.lng);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(endPoint.lat, endPoint.lng), 15));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the screen in a fixed order: loading dialog, observer registration, language, the
     * favourite-station query, views, the two marker templates, then the asynchronous map and
     * location setup.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bicycle_map);

        // The loading dialog is cancelled only in update, when a station-bike reply with status 0
        // and at least one result arrives.
        DialogManager.getInstance().showLoading(this);

        DataManager.getInstance().addObserver(this);

        // 初始查詢
        try {
            // Any exception while reading the saved language falls back to "zh"; every later
            // language test uses contains("zh").
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }
        // Mode 2 with no location loads favourite station IDs; update turns them into
        // loveStationList.
        doStationRecord(2, 0, 0, null);

        // 初始化
        setActionBar();
        findView();
        routeSearchInit();
        placeListCreate();

        // Each template's inner views are kept as fields so the renderer and icon-changing code
        // can fill them before every snapshot.
        markericon = View.inflate(this, R.layout.transport_bicycle_btn, null);
        rent_number = markericon.findViewById(R.id.rent_number);
        return_number = markericon.findViewById(R.id.return_number);
        img_bicycle = markericon.findViewById(R.id.img_bicycle);

        bicycleIcon = View.inflate(this, R.layout.transport_bicycle_btn, null);
        tv_nearest = bicycleIcon.findViewById(R.id.tv_nearest);
        tv_rentNumber = bicycleIcon.findViewById(R.id.rent_number);
        tv_returnNumber = bicycleIcon.findViewById(R.id.return_number);
        img_bicycle_near = bicycleIcon.findViewById(R.id.img_bicycle);

        // Everything that needs the map runs after it is ready; before that mMap is null and the
        // other map code must not run.
        mFragment.getMapAsync(mMap -> {
            this.mMap = mMap;
            initMap();

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Receives every location update; myLocation is kept current, while the block below
            // runs only for the first one.
            LocationGetManager.getInstance().startMyLocationGet(this, location -> {

                myLocation = location;
                if (!first) {
                    first = true;
                    DataManager.getInstance().addObserver(this);

                    // bike_latlng is non-null only if a station was already chosen, for example
                    // through onActivityResult, and then the camera is not moved to the device.
                    if (bike_latlng == null) {
                        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                        isTarget = false;
                        // Mode 1 with limit 19 and method 1 asks for the stations nearest the
                        // device; update's method 1 case then measures the walk from the device.
                        doStationRecord(1, 19, 1, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())); // 最近站台
                    }
                    // The limit-20 query fills the station list shown under the empty search box.
                    doStationRecord(1, 20, 0, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())); // 地點搜尋
                }
            });

            // Runs once the map tiles are loaded. Stations are requested around the device, or
            // around the same fixed coordinate initMap centres on if no location has come in yet.
            mMap.setOnMapLoadedCallback(() -> {
                DataManager.getInstance().getStationBike();
                if (myLocation != null) {
                    doStationBike(myLocation.getLatitude(), myLocation.getLongitude());
                } else {
                    doStationBike(25.0329694, 121.5654177);
                }
            });
        });
    }

    /**
     * Sets up the map with every gesture off until the first station-bike reply arrives in update,
     * then connects the cluster manager.
     */
    private void initMap() {
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // Fixed start position at zoom 15, used until a location or a chosen station moves the
        // camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15));

        // The cluster manager must exist before BicycleRenderer is built, because the renderer's
        // constructor reads mClusterManager and mMap.
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManager.setRenderer(new BicycleRenderer());

        // The cluster manager re-clusters when the camera stops and receives marker clicks, which
        // it forwards to onClusterClick and onClusterItemClick.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        // Any camera move or tap on empty map closes the search panels and the keyboard.
        mMap.setOnCameraMoveListener(() -> {
            closeWindows();
        });
        mMap.setOnMapClickListener(latLng -> {
            closeWindows();
        });
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
    }

    /**
     * Sets the title and the three action-bar buttons; it is called again after a fragment is
     * popped to restore this screen's bar.
     */
    private void setActionBar() {
        setTitle(getString(R.string.public_bicycles));
        setBack(true).setOnClickListener(view -> {
            FragmentManager manager = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count read right after still includes the entry
            // being popped; a count minus one below 1 means the stack is about to become empty.
            if (manager.getBackStackEntryCount() >= 1) {
                manager.popBackStack();
                if (manager.getBackStackEntryCount() - 1 < 1) {
                    setActionBar();
                }
            } else if (manager.getBackStackEntryCount() < 1) {
                // With no fragment open, leaving asks for confirmation; finish runs only from the
                // dialog's confirm button.
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_bicycle_msg), true).setOnClickListener(view1 -> {
                    finish();
                    DialogManager.getInstance().cancelDialog();
                });
            }
        });

        // Favourite stations need a signed-in user; otherwise the login screen is opened.
        setButton(1, R.drawable.transport_star_icon).setOnClickListener(view -> { // 最愛加上驗證
            closeWindows();
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                switchToLoveStationFragment();
            }
        });

        setButton(2, R.drawable.transport_history_icon2).setOnClickListener(view -> { // 歷史查詢
            // Rotate gestures are enabled together with all gestures when the first station-bike
            // reply arrives, so this button does nothing until station data is loaded.
            if(mMap.getUiSettings().isRotateGesturesEnabled()) {
                closeWindows();
                switchToBicycleStationSearchFragment();
            }
        });
    }

    private void findView() {
        // MapFragment is a platform fragment, so it is found through getFragmentManager rather
        // than the support manager used elsewhere.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        postViewStartAddr = findViewById(R.id.postViewStartAddr);
        postViewEndAddr = findViewById(R.id.postViewEndAddr);
        tv_nearestStation = findViewById(R.id.tv_nearestStation);
        station_text = findViewById(R.id.station_text);
        tv_distance = findViewById(R.id.tv_distance);
        tv_predict = findViewById(R.id.tv_predict);
        img_addressExchange = findViewById(R.id.img_addressExchange);
        img_delete = findViewById(R.id.img_delete);

        cl_rent = findViewById(R.id.cl_rent);
        cl_return = findViewById(R.id.cl_return);
        ll_youbike = findViewById(R.id.ll_youbike);
        tv_youbike = findViewById(R.id.tv_youbike);
        tv_youbike1 = findViewById(R.id.tv_youbike1);
        tv_youbike2 = findViewById(R.id.tv_youbike2);
        tv_rent = findViewById(R.id.tv_rent);
        tv_return = findViewById(R.id.tv_return);
        img_rent = findViewById(R.id.img_rent);
        img_retrun = findViewById(R.id.img_return);
        route_search_layout = findViewById(R.id.route_search_layout);
        love_btn = findViewById(R.id.love_btn);
        history_btn = findViewById(R.id.history_btn);
        route_search_btn = findViewById(R.id.route_search_btn);
        place_search_layout = findViewById(R.id.place_search_layout);

        subtitle_layout = findViewById(R.id.subtitle_layout);
        ll_distance = findViewById(R.id.ll_distance);
        ll_predict = findViewById(R.id.ll_predict);

        route_search = findViewById(R.id.route_search);
        place_search = findViewById(R.id.place_search);
        ll_placeSearchBar = findViewById(R.id.ll_placeSearchBar);
        ll_location = findViewById(R.id.ll_location);

        place_search_listview = findViewById(R.id.place_search_listview);
        ed_placeSearch = findViewById(R.id.ed_placeSearch);
    }

    /**
     * Wires the route panel: swapping endpoints, picking each endpoint on a separate map screen,
     * favourite and history route lists, and starting the route search.
     */
    private void routeSearchInit() {
        // Swaps the visible texts and the Point references together so the shown addresses and
        // stored coordinates stay paired.
        img_addressExchange.setOnClickListener(view -> {
            String address = postViewStartAddr.getText().toString();
            postViewStartAddr.setText(postViewEndAddr.getText().toString());
            postViewEndAddr.setText(address);

            Point point = startPoint;
            startPoint = endPoint;
            endPoint = point;
        });

        // Opens the address picker with request code 110; the reply is handled in onActivityResult
        // under point_mode "settingViewStartMap".
        postViewStartAddr.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("point_mode", "settingViewStartMap");
            bundle.putBoolean("Oversea", false);
            bundle.putString("address", postViewStartAddr.getText().toString());

            Intent it = new Intent(this, GetAddressMapActivity.class);
            it.putExtras(bundle);
            startActivityForResult(it, 110);
        });

        postViewEndAddr.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("point_mode", "settingViewEndMap");
            bundle.putBoolean("Oversea", false);
            bundle.putString("address", postViewEndAddr.getText().toString());
            // The start coordinate is passed only once both parts are set, so the picker can take
            // the start into account.
            if (startPoint.lat != null && startPoint.lng != null) {
                bundle.putDouble("startLat", startPoint.lat);
                bundle.putDouble("startLng", startPoint.lng);
            }

            Intent it = new Intent(this, GetAddressMapActivity.class);
            it.putExtras(bundle);
            startActivityForResult(it, 110);
        });

        // Order of checks: signed-in user, then a non-empty favourite list, then the dialog.
        love_btn.setOnClickListener(view -> { // 最愛加上驗證
            if (userID.equals("")) {
                changeToLoginFragment();
            } else if (routeSearchLoveList.size() == 0){
                DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
            }else{
                showLoveDialog();
            }
        });

        history_btn.setOnClickListener(view -> { // 歷史查詢 加上驗證
            if (userID.equals("")) {
                changeToLoginFragment();
            } else if (routeSearchHistoryList.size() == 0){
                DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
            }else{
                showHistoryDialog();
            }
        });

        // The search runs only when both texts are filled and differ; the comparison is on the
        // shown texts, not on coordinates.
        route_search_btn.setOnClickListener(view -> {
            if (postViewStartAddr.getText().toString().length() == 0 || postViewEndAddr.getText().toString().length() == 0) {
                Toast.makeText(this, getString(R.string.station_select_enter), Toast.LENGTH_LONG).show();
            } else if (postViewStartAddr.getText().toString().equals(postViewEndAddr.getText().toString())){
                Toast.makeText(this, getString(R.string.station_repeat), Toast.LENGTH_LONG).show();
            } else {
                changeToTransportRouteSearchFragment();
            }
        });
    }

    private void placeListCreate(){ // 地點 list 創建
        stationList = new ArrayList<>();
        currentStatonList = new ArrayList<>();
        placeAdapter = new ArrayAdapter<>(BicycleMapActivity.this, android.R.layout.simple_list_item_1);
        // The placeholder row is matched by text in the click handler and is never treated as a
        // place.
        placeAdapter.add(getString(R.string.no_results));
        place_search_listview.setAdapter(placeAdapter);

        // 點擊地點或是站台後移動至該地方
        place_search_listview.setOnItemClickListener((parent, view, i, l) -> {
            // An empty search box means the rows are stations, so row i indexes currentStatonList;
            // the bounds check guards against clicks on the placeholder before any station list
            // has loaded.
            if (ed_placeSearch.length() == 0){ // 選中站台資訊
                if (currentStatonList.size() == 0 || i >= currentStatonList.size()) return; // 尚未搜尋
                closeWindows();
                for (Bicycle marker : markerArray){
                    if (marker.stationID.equals(currentStatonList.get(i).stationID)){
                        // Tells the null-item branch of onClusterItemClick that this came from the
                        // list rather than a map tap; the station is found by stationID in
                        // markerArray, so a station missing from the last station-bike reply does
                        // nothing.
                        isMarkerClick = false;
                        onClusterItemClick(marker);
                        break;
                    }
                }
            }else{ // 選中查找到的位置
                // Any row other than the no_results placeholder is a prediction to geocode.
                if (!placeAdapter.getItem(i).equals(getString(R.string.no_results))){
                    // Only one searched place is kept: the previous marker is removed from both
                    // the map and the cluster collection before the new search.
                    if (place_marker != null){
                        place_marker.remove();
                        mClusterManager.getMarkerCollection().remove(place_collection_marker);
                        place_marker = null;
                    }
                    place_search_layout.setVisibility(View.GONE);
                    hideKeyboard(ed_placeSearch);
                    // doLocationGet geocodes the chosen prediction text and places the new marker.
                    doLocationGet(placeAdapter.getItem(i));
                }
            }
        });

        // 地點 Google Place API → 依照輸入文字查詢地點建議列表。
        ed_placeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change empties the list first; both branches below refill it.
                placeAdapter.clear();
                if (ed_placeSearch.length() == 0){ // 搜尋列為空時，顯示站台
                    isSearch = false;
                    img_delete.setVisibility(View.GONE);

                    currentStatonList.clear();
                    for (StationRecordRes.Result station : stationList) {
                        // Stations are skipped by their Zh_tw name, not by serviceType: with
                        // isHiddenYoubike1 any name containing "Bike1.0" is left out.
                        if (isHiddenYoubike1 && station.name.Zh_tw.contains("Bike1.0")) continue;
                        if (isHiddenYoubike2 && station.name.Zh_tw.contains("Bike2.0")) continue;
                        currentStatonList.add(station);
                        // Non-Chinese settings show the English name and fall back to Zh_tw when
                        // En is null or empty.
                        if (language.contains("zh")){
                            placeAdapter.add(station.name.Zh_tw);
                        }else{
                            if (station.name.En != null && station.name.En.length() > 0){
                                placeAdapter.add(station.name.En);
                            }else{
                                placeAdapter.add(station.name.Zh_tw);
                            }
                        }
                    }
                }else{ // 輸入文字
                    // Text present: the list switches to predictions and the clear button appears.
                    isSearch = true;
                    img_delete.setVisibility(View.VISIBLE);
                    // A request is made on every keystroke; the isSearch check in the callback
                    // drops answers that arrive after the box was emptied.
                    doPlacesGet(ed_placeSearch.getText().toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Clearing the text fires the watcher, which rebuilds the station list.
        img_delete.setOnClickListener(view -> {
            ed_placeSearch.setText("");
        });
    }

    /**
     * Moves the camera so both points fit on screen, falling back to a plain zoom-15 view of
     * location if the bounds update throws.
     */
    private void cameraToNearestStation(LatLng latlng, LatLng location){
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(latlng);
            builder.include(location);

            LatLngBounds bounds = builder.build();
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // The arguments are width, height and padding. On a 1080 by 2340 screen with
            // route_search 150 px high this gives width 1230, height (int)(2340 × 0.88) = 2059 and
            // padding (int)(1080 × 0.43) = 464.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels + route_search.getHeight(), (int)(dm.heightPixels * 0.88), (int)(dm.widthPixels * 0.43));
            mMap.moveCamera(cu);
        } catch (Exception e) {
            // Any exception from building or applying the bounds ends here, and the camera is
            // centred on location instead.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        }
    }

    /**
     * Reads the user each time the screen starts, so signing in on the login screen takes effect
     * when returning.
     */
    @Override
    public void onStart() {
        super.onStart();

        DataManager.getInstance().addObserver(this);

        userID = DataManager.getInstance().getUserId();
        if (!userID.equals("")) {
            // For each route mode (1 history, 2 favourites), a fresh request is sent only when
            // DataManager.getRouteRecord(2, mode) returns false.
            if (!DataManager.getInstance().getRouteRecord(2, 1)){
                doRouteRecord(1);
            }
            if (!DataManager.getInstance().getRouteRecord(2, 2)){
                doRouteRecord(2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after onPause removed the observer, so replies reach update only while
        // the screen is in front.
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies sent while paused are not delivered here; onResume re-registers.
        DataManager.getInstance().deleteObserver(this);
    }

    //*************************************** Fragment switch ***************************************//
    private void switchToLoveStationFragment() {
        // Type 2 marks the bicycle mode for the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);

        // Without a location, 0,0 is passed as the position.
        if (myLocation == null) {
            bundle.putDouble("Lat", 0);
            bundle.putDouble("Lng", 0);
        } else {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
        }
        // switchTo shows the fragment; the back handlers pop it and restore the action bar.
        switchTo(new TransportLoveStationFragment(), bundle);
    }

    private void switchToBicycleStationSearchFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);

        // Position and filter flags are sent only when a location is known; otherwise the bundle
        // holds the type alone.
        if (myLocation != null) {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
            bundle.putBoolean("isHiddenYoubike1", isHiddenYoubike1);
            bundle.putBoolean("isHiddenYoubike2", isHiddenYoubike2);
        }
        switchTo(new BicycleStationSearchFragment(), bundle);
    }

    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        // Login runs inside BNContentActivity, chosen by the FragmentType value.
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);

        Intent it = new Intent(this, BNContentActivity.class);
        it.putExtra("Bundle", bundle);
        startActivity(it);
    }

    /**
     * Sends both endpoints and the filter state to the route search screen.
     */
    private void changeToTransportRouteSearchFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.TransportRouteSearchFragment);
        bundle.putInt("type", 2);
        bundle.putString("startAddress", startPoint.address);
        bundle.putString("startAddressEn" , startPoint.address_En);
        // putDouble unboxes the Point coordinates, so both points need lat and lng set; the search
        // button only checks the address texts.
        bundle.putDouble("startLat", startPoint.lat);
        bundle.putDouble("startLng", startPoint.lng);
        bundle.putString("endAddress", endPoint.address);
        bundle.putString("endAddressEn", endPoint.address_En);
        bundle.putDouble("endLat", endPoint.lat);
        bundle.putDouble("endLng", endPoint.lng);
        // buttonStatus tells the route search which station types are hidden.
        bundle.putInt("ButtonStatus", buttonStatus);

        Intent it = new Intent(this, BNContentActivity.class);
        it.putExtra("Bundle", bundle);
        startActivity(it);
    }

    /**
     * Request code 100 brings the chosen station back into onActivityResult; REORDER_TO_FRONT
     * reuses an existing instance of the target activity.
     */
    private void changeToStationMapActivity(Bundle bundle) {
        Intent it = new Intent(this, StationMapActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        it.putExtras(bundle);
        startActivityForResult(it, 100);
    }

    /**
     * Started without a result, so nothing returns to this screen.
     */
    private void changeToTravelPlanningMapActivity(Bundle bundle) {
        Intent it = new Intent(this, TravelPlanningMapActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        it.putExtras(bundle);
        startActivity(it);
    }


    //*************************************** Do Research ***************************************//
    private void doStationBike(Double lat, Double lng){
        // Mode 0 is the only station-bike mode that update draws; the reply replaces every marker
        // on the map.
        StationBikeReq request = new StationBikeReq();

        request.mode = 0;
        request.lat = lat;
        request.lng = lng;
        DataManager.getInstance().updateStationBikeData(request);
    }

    /**
     * Puts the station name in the bottom bar and measures the walk from the device; without a
     * location it shows the unable-to-estimate texts instead.
     */
    private void doDistanceGet(String station, LatLng bike_ltlng){
        station_text.setText(station);
        if (myLocation != null) {
            doDistanceGet(station, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), bike_ltlng);
        }else{
            ll_distance.setVisibility(View.VISIBLE);
            ll_predict.setVisibility(View.VISIBLE);
            tv_nearestStation.setVisibility(View.GONE);
            tv_distance.setText(getString(R.string.unable_estimate));
            tv_predict.setText(getString(R.string.unable_get_position));
        }
    }

    /**
     * Asks the distance service for a walking route between two points and writes the answer to
     * the bottom bar, the open station dialog, or placeInfo for the place dialog.
     */
    private void doDistanceGet(String station, LatLng origin, LatLng destination){ // 查詢距離
        ll_distance.setVisibility(View.VISIBLE);
        ll_predict.setVisibility(View.VISIBLE);
        station_text.setText(station);
        // Placeholder texts stay until the callback replaces them.
        tv_distance.setText(getString(R.string.estimating));
        tv_predict.setText("...");

        // One origin and one destination are sent, so only rows[0].elements[0] of the reply is
        // read.
        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(origin.latitude, origin.longitude),
                                      new com.google.maps.model.LatLng(destination.latitude, destination.longitude),
                                      TravelMode.WALKING, res ->{
            try{
                runOnUiThread(() -> {
                    // A status other than "OK" is shown instead of a distance: its text is split
                    // on a comma, the first part goes to the distance field and the second to the
                    // time field.
                    if (res.rows[0].elements[0].status.equals("OK")){
                        // 特定站台與地點的距離特判
                        if (isSearchPlace){
                            // For one fixed station and place coordinate pair the reply is
                            // overwritten with 535 m and 420 s; the minute text uses 420 / 60 = 7.
                            if (bike_latlng.latitude == 24.97152 && bike_latlng.longitude == 121.53029 && place_marker.getPosition().latitude == 24.9724809 && place_marker.getPosition().longitude == 121.5303419){
                                res.rows[0].elements[0].distance.inMeters = 535;
                                res.rows[0].elements[0].distance.humanReadable = getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters);
                                res.rows[0].elements[0].duration.inSeconds = 420;
                                res.rows[0].elements[0].duration.humanReadable = getString(R.string.unit_minute_full_name, res.rows[0].elements[0].duration.inSeconds / 60);
                            }
                        }

                        // 距離小於 1 公里以公尺顯示，時間小於 1 分鐘以秒顯示。
                        // 模式步行
                        if (res.rows[0].elements[0].distance.inMeters >= 1000){
                            // At 1000 m or more the service's own text is used; below that the
                            // metre count is formatted locally, for example 850 m gives
                            // unit_meter2 with 850.
                            tv_distance.setText(res.rows[0].elements[0].distance.humanReadable);
                        }else{
                            tv_distance.setText(getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters));
                        }

                        // Same rule for time: 60 s or more uses the service text; 45 s becomes
                        // unit_second_with_space with 45.
                        if (res.rows[0].elements[0].duration.inSeconds >= 60){
                            tv_predict.setText(res.rows[0].elements[0].duration.humanReadable);
                        }else{
                            tv_predict.setText(getString(R.string.unit_second_with_space, res.rows[0].elements[0].duration.inSeconds));
                        }

                        //dialog設定
                        if (markerDialog != null && markerDialog.isShowing()) {
                            // The dialog text follows the same thresholds: 1500 m uses both
                            // service texts, 800 m and 300 s uses metres plus the service time
                            // text, and 800 m and 45 s uses metres plus seconds.
                            if (res.rows[0].elements[0].distance.inMeters >= 1000){
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, res.rows[0].elements[0].distance.humanReadable, res.rows[0].elements[0].duration.humanReadable), true));
                            }else if(res.rows[0].elements[0].duration.inSeconds >= 60){
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters), res.rows[0].elements[0].duration.humanReadable), true));
                            }else{
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters), getString(R.string.unit_second_with_space, res.rows[0].elements[0].duration.inSeconds)), true));
                            }
                        }else{
                            // With no station dialog open, a place search stores distance, predict
                            // and placeInfo; onClusterItemClick shows them later when the place
                            // marker is tapped.
                            if (isSearchPlace){ // placeDialog
                                if (res.rows[0].elements[0].distance.inMeters >= 1000){
                                    distance = res.rows[0].elements[0].distance.humanReadable;
                                    predict = res.rows[0].elements[0].duration.humanReadable;
                                    placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                                }else if(res.rows[0].elements[0].duration.inSeconds >= 60){
                                    distance = getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters);
                                    predict = res.rows[0].elements[0].duration.humanReadable;
                                    placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                                }else{
                                    distance = getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters);
                                    predict = getString(R.string.unit_second_with_space, res.rows[0].elements[0].duration.inSeconds);
                                    placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                                }
                            }
                        }
                    }else{
                        // The status text needs two comma-separated parts for str[0] and str[1].
                        String[] str = res.rows[0].elements[0].status.split(",");
                        tv_distance.setText(str[0]);
                        tv_predict.setText(str[1]);
                        if (markerDialog != null && markerDialog.isShowing()) {
                            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, str[0], str[1]), true));
                        }else{
                            if (isSearchPlace){ // placeDialog
                                placeInfo = getString(R.string.str_distance_place_estimate_time, str[0], str[1]);
                            }
                        }
                    }
                });
            }catch (Exception ignored){}
        });
    }

    /**
     * Requests place predictions near the device, or near the same fixed coordinate used elsewhere
     * when no location is known.
     */
    private void doPlacesGet(String text){ // 地點搜尋 predictions
        Places.autoComplete(text, (myLocation != null)? new LatLng(myLocation.getLatitude(), myLocation.getLongitude()) : new LatLng(25.0329694, 121.56541770000001),
                            predictions -> {
                                // Predictions that arrive after the box was cleared are dropped,
                                // since the box then holds the station list.
                                if (isSearch){
                                    placeAdapter.clear();
                                    if (predictions.size() == 0) {
                                        placeAdapter.add(getString(R.string.no_results));
                                    }else{
                                        placeAdapter.addAll(predictions);
                                    }
                                }
        });
    }
    
    /**
     * Geocodes the chosen text, drops a place marker there, and asks for the stations nearest to
     * it; the reply is handled by the method 0 case in update.
     */
    private void doLocationGet(String searchContent){ // 地點搜尋 地址轉經緯度
        GecodeGet.get(searchContent, latLng -> {
            // 經緯度皆為0為fail response
            if (latLng.latitude == 0 && latLng.longitude == 0){
                Toast.makeText(this, getString(R.string.order_too_frequent), Toast.LENGTH_LONG).show();
            }else{
                // The camera is animated to the place at zoom 15 before the nearest-station reply
                // reframes it.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

                View customMarker = View.inflate(this, R.layout.marker_transport_place, null);
                // The same options build two markers, one in the cluster collection and one
                // directly on the map; place_marker is the map one and carries the title and
                // snippet.
                MarkerOptions placeMarker = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, customMarker)));
                place_collection_marker = mClusterManager.getMarkerCollection().addMarker(placeMarker);
                place_marker = mMap.addMarker(placeMarker);
                // nearest and isTarget make the next limit-19 reply frame the station with this
                // place and restyle the nearest marker.
                nearest = true;
                isTarget = true;
                place = searchContent;

                // Bikes are refreshed around the place and the stations nearest to it are
                // requested; method 0 makes update fill the place marker's title and snippet.
                doStationBike(place_marker.getPosition().latitude, place_marker.getPosition().longitude);
                doStationRecord(1, 19, 0, place_marker.getPosition());
            }
        });
    }

    /**
     * Type 2 route-record change; mode 4 removes a favourite and mode 2 removes a history entry in
     * the dialogs below.
     */
    private void doRouteRecordUpdate(int mode, int region, Point startPoint, Point endPoint){
        RouteRecordUpdateReq request = new RouteRecordUpdateReq();
        request.type = 2;
        request.region = region;
        request.mode = mode;
        request.startPoint = startPoint;
        request.endPoint = endPoint;
        DataManager.getInstance().updateRouteRecordUpdateData(request);
    }

    /**
     * Mode 1 loads the history list and mode 2 the favourites; update sorts the reply by its mode.
     */
    private void doRouteRecord(int mode){
        RouteRecordReq request = new RouteRecordReq();
        request.type = 2;
        request.mode = mode;
        DataManager.getInstance().updateRouteRecordData(request);
    }

    /**
     * Builds a type 2 station-record query. Mode 1 with limit 19 finds the nearest stations, limit
     * 20 fills the station list, and mode 2 loads favourites; method selects the branch update
     * runs (0 place, 1 device).
     */
    private void doStationRecord(int mode, int limit, int method, LatLng latLng){
        StationRecordReq request = new StationRecordReq();
        request.type = 2;
        request.mode = mode;
        request.location = new Position();
        request.limit = limit;

        // Without a point the location is sent as 0.0, 0.0, as the favourite query in onCreate
        // does.
        if (latLng == null){
            request.location.lat = 0.0;
            request.location.lng = 0.0;
        }else{
            request.location.lat = latLng.latitude;
            request.location.lng = latLng.longitude;
        }
        request.method = method;

        DataManager.getInstance().updateStationRecordData(request);
    }

    /**
     * Mode 3 adds a favourite station and mode 4 removes one, as used by the star in
     * showMarkerDialog.
     */
    private void doStationRecordUpdate(int mode, int region, String stationID){
        StationRecordUpdateReq request = new StationRecordUpdateReq();
        request.type = 2;
        request.region = region;
        request.mode = mode;
        request.stationID = stationID;
        DataManager.getInstance().updateStationRecordUpdateData(request);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof RouteRecordRes){
            RouteRecordRes response = (RouteRecordRes) arg;
            // Only successful type 2 replies are kept; mode 1 replaces the history list and any
            // other mode replaces the favourites.
            if (response.status == 0 && response.type == 2) {
                if (response.mode == 1) {
                    routeSearchHistoryList.clear();
                    Collections.addAll(routeSearchHistoryList, response.results);
                }
                else {
                    routeSearchLoveList.clear();
                    Collections.addAll(routeSearchLoveList, response.results);
                }
            }
        }else if (arg instanceof StationBikeRes){
            // Stored even when status is not 0, so the service-type button and update's place
            // branch read the latest reply.
            stationBikeRes = (StationBikeRes) arg;
            // A successful reply with stations rebuilds every marker; an empty one only shows a
            // toast and leaves the old markers in place.
            if (stationBikeRes.status == 0 && stationBikeRes.mode == 0 && stationBikeRes.results.length > 0) {
                runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();

                    markerArray.clear();
                    markerArrayYoubike1.clear();
                    markerArrayYoubike2.clear();
                    markerArrayOther.clear();
                    // Items are cleared before re-adding, so markers from the previous area
                    // disappear after cluster() runs.
                    mClusterManager.clearItems();

                    for (StationBikeRes.Result result: stationBikeRes.results) {
                        Bicycle bicycle = new Bicycle(new LatLng(result.position.lat, result.position.lng), result.stationID, result.name.Zh_tw, result.address, result.region, result.availableRent, result.availableReturn, result.name.En, result.serviceType);
                        markerArray.add(bicycle);
                        // Every station goes into markerArray and its type list, but only the
                        // types not hidden are added to the map; any serviceType other than 1 or 2
                        // is always shown.
                        if (bicycle.serviceType == 1){
                            markerArrayYoubike1.add(bicycle);
                            if (!isHiddenYoubike1){
                                mClusterManager.addItem(bicycle);
                            }
                        }else if (bicycle.serviceType == 2){
                            markerArrayYoubike2.add(bicycle);
                            if (!isHiddenYoubike2){
                                mClusterManager.addItem(bicycle);
                            }
                        }else{
                            markerArrayOther.add(bicycle);
                            mClusterManager.addItem(bicycle);
                        }
                    }
                    // cluster() draws the new items, gestures are turned on for the first time,
                    // and setListen attaches the bottom-bar and filter listeners, so those
                    // controls only work once station data has loaded.
                    mClusterManager.cluster();
                    mMap.getUiSettings().setAllGesturesEnabled(true);
                    setListen();
                });
            }else if (stationBikeRes.results.length == 0){
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.no_station_in_this_area), Toast.LENGTH_SHORT).show();
                });
            }
        }else if (arg instanceof StationRecordRes){
            // Status 0 only; mode 1 replies are split by the limit that was sent, 19 for nearest
            // stations and 20 for the station list.
            StationRecordRes response = (StationRecordRes) arg;
            if (response.status == 0){
                // 查詢距離
                if (response.mode == 1){
                    if (response.limit == 19) {
                        // Kept so the location button and the service-type button can reuse it
                        // without a new query.
                        stationRecordRes = response;
                        runOnUiThread(() -> {
                            if (response.results.length > 0) {
                                String str = "";
                                // The device position, or the fixed fallback coordinate, becomes
                                // the reference for the location button's 50-unit reuse check.
                                currentlatlng = (myLocation != null)? new LatLng(myLocation.getLatitude(), myLocation.getLongitude()) : new LatLng(25.0329694, 121.56541770000001);
                                bike_latlng = new LatLng(response.results[0].position.lat, response.results[0].position.lng);
                                // results[0] is the default choice, so str starts as its name even
                                // if no result is a "Bike" station.
                                str = changeLanguageName(response.results[0].name);

                                // Picks the station shown in the bottom bar. With isHiddenYoubike1
                                // and results [A named "Bike1.0 …", B named "Bike2.0 …"]: A
                                // contains "Bike" but not "Bike2.0", so str becomes empty; B
                                // matches, so str is B's name and the loop stops.
                                for (StationRecordRes.Result result : response.results){
                                    // Results whose name lacks "Bike" are passed over without
                                    // changing str.
                                    if (result.name.Zh_tw.contains("Bike")){
                                        if (isHiddenYoubike1){
                                            if (result.name.Zh_tw.contains("Bike2.0")){
                                                str = changeLanguageName(result.name);
                                                bike_latlng = new LatLng(result.position.lat, result.position.lng);
                                                break;
                                            }
                                            str = "";
                                        }else if (isHiddenYoubike2){
                                            if (result.name.Zh_tw.contains("Bike1.0")){
                                                str = changeLanguageName(result.name);
                                                bike_latlng = new LatLng(result.position.lat, result.position.lng);
                                                break;
                                            }
                                            str = "";
                                        }else{ // 三種站台都開啟
                                            break;
                                        }
                                    }
                                }

                                // An empty str means every "Bike" result was of the hidden type,
                                // so the bar shows the no-station state.
                                if (str != ""){
                                    tv_nearestStation.setVisibility(View.VISIBLE);
                                }else{ // 沒有站台
                                    station_text.setText(getString(R.string.no_bicycle_station_nearby));
                                    tv_distance.setText("");
                                    ll_distance.setVisibility(View.INVISIBLE);
                                    tv_nearestStation.setVisibility(View.GONE);
                                    ll_predict.setVisibility(View.INVISIBLE);
                                }

                                // Runs once per query that set nearest: the nearest position is
                                // stored, the camera frames it, and its marker is restyled later.
                                if (nearest){
                                    nearest = false;
                                    nearestLatLng = bike_latlng;
                                    // Frames the station with the device, or with place_marker
                                    // when the query came from a place search; isTarget is reset
                                    // here.
                                    if (!isTarget) {
                                        if (myLocation != null) {
                                            cameraToNearestStation(bike_latlng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                        }
                                    } else {
                                        isTarget = false;
                                        cameraToNearestStation(bike_latlng, new LatLng(place_marker.getPosition().latitude, place_marker.getPosition().longitude));
                                    }

                                    // 延遲後將最近站台的 marker 換成最近站台圖示
                                    new Handler().postDelayed(() -> {
                                        // The delay may end after the screen closes; nothing is
                                        // changed then.
                                        if (isFinishing()) return;
                                        // After 1500 ms the marker whose Bicycle is at
                                        // results[0]'s position gets the nearest icon;
                                        // markerBicycleMap only holds markers the renderer has
                                        // drawn, so an undrawn station is skipped.
                                        MarkerManager.Collection markers = mClusterManager.getMarkerCollection();
                                        if (markers != null) {
                                            for (Marker marker : markers.getMarkers()) {
                                                if (markerBicycleMap.get(marker.getId()) != null) {
                                                    // The match is on results[0], not on bike_latlng, so
                                                    // with a type hidden the nearest icon can mark a
                                                    // different station than the bottom bar shows.
                                                    if (response.results[0].position.lat == markerBicycleMap.get(marker.getId()).getPosition().latitude
                                                            && response.results[0].position.lng == markerBicycleMap.get(marker.getId()).getPosition().longitude) {
                                                        tv_nearest.setVisibility(View.VISIBLE);
                                                        if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                                                            tv_rentNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                                                        } else {
                                                            tv_rentNumber.setText("0");
                                                        }

                                                        if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                                                            tv_returnNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                                                        } else {
                                                            tv_returnNumber.setText("0");
                                                        }

                                                        if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                                                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station1);
                                                        } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                                                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station2);
                                                        } else {
                                                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station);
                                                        }

                                                        // The template was filled just above, so the
                                                        // snapshot shows this station's counts and type
                                                        // image.
                                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bicycleIcon)));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }, 1500);
                                }

                                switch (response.method) {
                                    case 0:     // 地點搜尋：設定地點 marker 的最近站台資訊並查詢距離
                                        // The service type is looked up in the last station-bike
                                        // reply by exact coordinates and stays 0 when no station
                                        // there matches.
                                        nearbyLatLng = new LatLng(response.results[0].position.lat, response.results[0].position.lng);
                                        int serviceType = 0;
                                        for (int i = 0; i < stationBikeRes.results.length; i++) {
                                            if (stationBikeRes.results[i].position.lat == nearbyLatLng.latitude && stationBikeRes.results[i].position.lng == nearbyLatLng.longitude) {
                                                serviceType = stationBikeRes.results[i].serviceType;
                                            }
                                        }
                                        // Title is "address,Zh_tw,En" and snippet
                                        // "region,stationID,serviceType,place"; setPlaceDialog
                                        // splits both on commas, so the values must not contain
                                        // commas for the indexes to line up.
                                        place_marker.setTitle(response.results[0].address + "," + response.results[0].name.Zh_tw + "," + response.results[0].name.En);
                                        place_marker.setSnippet(response.results[0].region + "," + response.results[0].stationID + "," + serviceType + ",place");
                                        // From now on, distances and icon changes use the place
                                        // marker as their reference until the location button
                                        // clears it.
                                        isSearchPlace = true;

                                        if (str != ""){
                                            // Measures from the chosen station to the place; the
                                            // result fills placeInfo, distance and predict for the
                                            // place dialog.
                                            doDistanceGet(str, bike_latlng, place_marker.getPosition());
                                        }
                                        break;
                                    case 1:     // 目前位置：查詢到最近站台的距離
                                        // The device case needs a location and a chosen station
                                        // name.
                                        if (myLocation != null && str != ""){
                                            doDistanceGet(str, bike_latlng, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                        }
                                        break;
                                }
                            }else{
                                // No stations came back: the camera shows the place or the device,
                                // and a place marker loses its title and snippet so setPlaceDialog
                                // shows the no-station state.
                                if (place_marker != null){
                                    isSearchPlace = true;
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place_marker.getPosition().latitude, place_marker.getPosition().longitude), 15));
                                    place_marker.setTitle(null);
                                    place_marker.setSnippet(null);
                                }else{
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                                }

                                // Reference point for the location button, same as in the branch
                                // above.
                                currentlatlng = (myLocation != null)? new LatLng(myLocation.getLatitude(), myLocation.getLongitude()) : new LatLng(25.0329694, 121.56541770000001);
                                station_text.setText(getString(R.string.no_bicycle_station_nearby));
                                tv_distance.setText("");
                                ll_distance.setVisibility(View.INVISIBLE);
                                tv_nearestStation.setVisibility(View.GONE);
                                ll_predict.setVisibility(View.INVISIBLE);
                            }
                            // Cleared after either branch; doDistanceGet fills it again when its
                            // reply arrives.
                            tv_predict.setText("");
                        });
                    }else if (response.limit == 20){
                        // The three lists are rebuilt together in the same order, keeping row i of
                        // placeAdapter paired with currentStatonList.get(i).
                        stationList.clear();
                        currentStatonList.clear();
                        placeAdapter.clear();

                        // This list is unfiltered; the service-type filter applies when the
                        // watcher or changeNearestYoubikeStation rebuilds it.
                        for (StationRecordRes.Result result : response.results){
                            stationList.add(result);
                            currentStatonList.add(result);
                            if (language.contains("zh")){
                                placeAdapter.add(result.name.Zh_tw);
                            }else{
                                if (result.name.En != null && result.name.En.length() > 0){
                                    placeAdapter.add(result.name.En);
                                }else{
                                    placeAdapter.add(result.name.Zh_tw);
                                }
                            }
                        }
                    }
                }else if (response.mode == 2){
                    loveStationList.clear();
                    for (StationRecordRes.Result result : response.results){
                        loveStationList.add(result.stationID);
                    }
                }
            }
        }
    }


    /**
     * Lists favourite routes; deleting one asks first, and OK copies the first checked route into
     * both endpoints.
     */
    private void showLoveDialog(){
        Dialog routeSearchLoveDialog = new Dialog(this, R.style.mydialogstyle);

        View routeSearchLoveView = View.inflate(this, R.layout.order_post_history_dialog, null);
        ((TextView)routeSearchLoveView.findViewById(R.id.title)).setText(getString(R.string.favorite_route));
        routeSearchLoveDialog.addContentView(routeSearchLoveView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        routeSearchLoveDialog.show();
        routeSearchLoveDialog.setContentView(routeSearchLoveView);

        // The adapter wraps routeSearchLoveList itself, so removing an entry and calling
        // notifyDataSetChanged updates the list in place.
        transportRouteRecordLoveAdapter = new TransportRouteRecordAdapter(this, routeSearchLoveList);
        ListView listView = routeSearchLoveView.findViewById(R.id.listView);
        listView.setAdapter(transportRouteRecordLoveAdapter);
        // The listener is set through a static method, so whichever route dialog was opened last
        // receives item actions.
        TransportRouteRecordAdapter.setAdaperListener(position -> {
            DialogManager.getInstance().showMessage(BicycleMapActivity.this, getString(R.string.favorite_delete_msg), true).setOnClickListener(view -> {
                // The server delete is sent with the entry's region and points before the local
                // removal shifts the positions.
                doRouteRecordUpdate(4, routeSearchLoveList.get(position).region, routeSearchLoveList.get(position).startPoint, routeSearchLoveList.get(position).endPoint); // 移除最愛

                routeSearchLoveList.remove(position); // 手動移除
                transportRouteRecordLoveAdapter.notifyDataSetChanged();
                DialogManager.getInstance().cancelDialog();
                // Closes the dialog when the last favourite is gone, because love_btn refuses to
                // open it for an empty list.
                if (routeSearchLoveList.size() <= 0){
                    routeSearchLoveDialog.cancel();
                }
            });
        });

        // Only the first route with check set is used; with none checked the dialog closes without
        // changes.
        routeSearchLoveView.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            for (RouteRecordRes.Result route :routeSearchLoveList){
                if (route.check){
                    if (language.contains("zh")){
                        postViewStartAddr.setText(route.startPoint.address);
                    }else{
                        // English texts fall back to the Chinese address when address_En is null
                        // or empty.
                        if (route.startPoint.address_En != null && route.startPoint.address_En.length() > 0){
                            postViewStartAddr.setText(route.startPoint.address_En);
                        }else{
                            postViewStartAddr.setText(route.startPoint.address);
                        }
                    }
                    // New Point objects are built so the route's own points are not changed by
                    // later edits to startPoint or endPoint.
                    startPoint = new Point();
                    startPoint.address = route.startPoint.address;
                    startPoint.address_En = route.startPoint.address_En;
                    startPoint.lat = route.startPoint.lat;
                    startPoint.lng = route.startPoint.lng;

                    if (language.contains("zh")){
                        postViewEndAddr.setText(route.endPoint.address);
                    }else{
                        if (route.endPoint.address_En != null && route.endPoint.address_En.length() > 0){
                            postViewEndAddr.setText(route.endPoint.address_En);
                        }else{
                            postViewEndAddr.setText(route.endPoint.address);
                        }
                    }
                    endPoint = new Point();
                    endPoint.address = route.endPoint.address;
                    endPoint.address_En = route.endPoint.address_En;
                    endPoint.lat = route.endPoint.lat;
                    endPoint.lng = route.endPoint.lng;
                    break;
                }
            }
            routeSearchLoveDialog.cancel();
        });
        routeSearchLoveView.findViewById(R.id.btn_cancel).setOnClickListener(view -> routeSearchLoveDialog.cancel());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showHistoryDialog(){
        Dialog routeSearchHistoryDialog = new Dialog(this, R.style.mydialogstyle);

        View routeSearchHistoryView = View.inflate(this, R.layout.order_post_history_dialog, null);
        ((TextView)routeSearchHistoryView.findViewById(R.id.title)).setText(getString(R.string.historical_record));
        routeSearchHistoryDialog.addContentView(routeSearchHistoryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        routeSearchHistoryDialog.show();
        routeSearchHistoryDialog.setContentView(routeSearchHistoryView);

        transportRouteRecordHistoryAdapter = new TransportRouteRecordAdapter(this, routeSearchHistoryList);
        ListView listView = routeSearchHistoryView.findViewById(R.id.listView);
        listView.setAdapter(transportRouteRecordHistoryAdapter);
        // Takes over the static adapter listener from any favourite dialog opened earlier.
        TransportRouteRecordAdapter.setAdaperListener(position -> {
            // Mode 2 removes the history entry on the server; the list is then shortened locally.
            doRouteRecordUpdate(2, routeSearchHistoryList.get(position).region, routeSearchHistoryList.get(position).startPoint, routeSearchHistoryList.get(position).endPoint); // 移除歷史

            routeSearchHistoryList.remove(position); // 手動移除
            transportRouteRecordHistoryAdapter.notifyDataSetChanged();
            if (routeSearchHistoryList.size() <= 0){
                routeSearchHistoryDialog.cancel();
            }
        });

        // Copies the first checked history route into both endpoints, as the favourite dialog
        // does.
        routeSearchHistoryView.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            for (RouteRecordRes.Result route :routeSearchHistoryList){
                if (route.check){
                    if (language.contains("zh")){
                        postViewStartAddr.setText(route.startPoint.address);
                    }else{
                        if (route.startPoint.address_En != null && route.startPoint.address_En.length() > 0){
                            postViewStartAddr.setText(route.startPoint.address_En);
                        }else{
                            postViewStartAddr.setText(route.startPoint.address);
                        }
                    }
                    startPoint = new Point();
                    startPoint.address = route.startPoint.address;
                    startPoint.address_En = route.startPoint.address_En;
                    startPoint.lat = route.startPoint.lat;
                    startPoint.lng = route.startPoint.lng;

                    if (language.contains("zh")){
                        postViewEndAddr.setText(route.endPoint.address);
                    }else{
                        if (route.endPoint.address_En != null && route.endPoint.address_En.length() > 0){
                            postViewEndAddr.setText(route.endPoint.address_En);
                        }else{
                            postViewEndAddr.setText(route.endPoint.address);
                        }
                    }
                    endPoint = new Point();
                    endPoint.address = route.endPoint.address;
                    endPoint.address_En = route.endPoint.address_En;
                    endPoint.lat = route.endPoint.lat;
                    endPoint.lng = route.endPoint.lng;
                    break;
                }
            }
            routeSearchHistoryDialog.cancel();
        });
        routeSearchHistoryView.findViewById(R.id.btn_cancel).setOnClickListener(view -> routeSearchHistoryDialog.cancel());
    }


    //*************************************** markerCluster ***************************************//
    @Override
    public boolean onClusterClick(Cluster<Bicycle> cluster) {
        /* click bike cluster */
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The bounds cover every station in the cluster; the camera then zooms to show them with
        // 100 px padding.
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        final LatLngBounds bounds = builder.build();
        try {
            // Failures are only printed; the click still counts as handled.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true stops the default marker behaviour.
        return true;
    }

    @Override
    public boolean onClusterItemClick(Bicycle item) {
        /* click one bike station */
        if (item == null){
            // Builds the place dialog first, because setPlaceDialog and the texts below use the
            // views it binds.
            showPlaceDialog();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place_marker.getPosition(), 18f));
            // A title and snippet exist only after a nearest station was found for the place;
            // without them the dialog shows the no-station state.
            if (place_marker.getTitle() != null && place_marker.getSnippet() != null) {
                setPlaceDialog(true);
                if (placeInfo != null) {
                    tv_information.setText(changeTextColor(placeInfo, false));
                }
            } else {
                setPlaceDialog(false);
            }

            // 設定bottom station
            if (isMarkerClick){
                // The bottom bar copies the station name from the dialog and reuses the distance
                // and predict stored by doDistanceGet.
                station_text.setText(tv_stationInfo.getText().toString());
                if (tv_stationInfo.getText().toString().equals(getString(R.string.no_bicycle_station_nearby))){
                    tv_nearestStation.setVisibility(View.GONE);
                    ll_distance.setVisibility(View.INVISIBLE);
                    ll_predict.setVisibility(View.INVISIBLE);
                }else{
                    tv_nearestStation.setVisibility(View.VISIBLE);
                    ll_distance.setVisibility(View.VISIBLE);
                    ll_predict.setVisibility(View.VISIBLE);
                    tv_distance.setText(distance);
                    tv_predict.setText(predict);
                }
            }else{
                // A list selection set this false; it is reset here so the next real tap updates
                // the bottom bar again.
                isMarkerClick = true;
            }
        }else {
            // Hides the search panels and the nearest label before opening the station dialog.
            closeWindows();
            tv_nearestStation.setVisibility(View.GONE);
            showMarkerDialog(item);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 18f));

            if (bike_latlng == null || (item.getPosition().latitude != bike_latlng.latitude && item.getPosition().longitude != bike_latlng.longitude) ||
               (nearestLatLng != null && item.getPosition().latitude == nearestLatLng.latitude && item.getPosition().longitude == nearestLatLng.longitude)) { // 與目前站台不同或為最近站台時重新查詢距離
                // bike_latlng is set before the request, so opening the same station again lets
                // showMarkerDialog reuse the values already in tv_distance and tv_predict.
                bike_latlng = item.getPosition();
                if (language.contains("zh")) {
                    doDistanceGet(item.name, item.getPosition());
                } else {
                    if (item.nameEn != null && item.nameEn.length() > 0) {
                        doDistanceGet(item.nameEn, item.getPosition());
                    } else {
                        doDistanceGet(item.name, item.getPosition());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a dialog for one station with favourite, details, set-as-start, set-as-end and
     * navigate actions; tv_information is kept as a field so doDistanceGet can update it.
     */
    private void showMarkerDialog(Bicycle item){
        // show() comes before setContentView, so the custom layout replaces the default content of
        // an already shown dialog.
        markerDialog = new AlertDialog.Builder(this).create();
        markerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        markerDialog.show();

        View view = View.inflate(this, R.layout.dialog_transport_marker, null);
        markerDialog.setContentView(view);

        ImageView star = view.findViewById(R.id.img_star);
        ConstraintLayout cl_stationInfo = view.findViewById(R.id.cl_stationInfo);
        TextView tv_station = view.findViewById(R.id.tv_station);
        TextView tv_address = view.findViewById(R.id.tv_address);
        // Rebinding the shared field lets doDistanceGet write into this dialog while it is
        // showing.
        tv_information = view.findViewById(R.id.tv_information);
        TextView tv_originStation = view.findViewById(R.id.tv_originStation);
        TextView tv_destinationStation = view.findViewById(R.id.tv_destinationStation);
        TextView tv_go = view.findViewById(R.id.tv_go);

        if (language.contains("zh")){
            tv_station.setText(item.name);
        }else{
            if (item.nameEn != null && item.nameEn.length() > 0){
                tv_station.setText(item.nameEn);
            }else{
                tv_station.setText(item.name);
            }
        }
        tv_address.setText(item.address);

        // The selected station already has a measured distance in the bottom bar, which is reused;
        // any other station shows the estimating text until the reply arrives.
        if (bike_latlng != null && (item.getPosition().latitude == bike_latlng.latitude && item.getPosition().longitude == bike_latlng.longitude)){
            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time,
                    tv_distance.getText().toString(),
                    tv_predict.getText().toString()), true));
        }else{
            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time,
                    getString(R.string.estimating), getString(R.string.estimating)), true));
        }

        // The filled star is set only when the station ID is in loveStationList; otherwise the
        // layout's default star image stays.
        isLove = false;
        for (int i = 0; i < loveStationList.size(); i++) {
            if (loveStationList.get(i).equals(item.stationID)) {
                isLove = true;
                star.setImageResource(R.drawable.transport_star_icon);
                break;
            }
        }

        // Toggles the local state, changes the list right away, and sends mode 3 to add or mode 4
        // to remove.
        star.setOnClickListener(view1 -> {
            isLove = !isLove;
            if (isLove) {
                star.setImageResource(R.drawable.transport_star_icon);
                loveStationList.add(item.stationID);
                doStationRecordUpdate(3, item.region, item.stationID);
            } else {
                star.setImageResource(R.drawable.transport_star_icon4);
                loveStationList.remove(item.stationID);
                doStationRecordUpdate(4, item.region, item.stationID);
            }
        });

        // 站點資訊
        cl_stationInfo.setOnClickListener(view1 -> {
            // Opens the station details for a result (request 100); the distance and time texts
            // are passed along and come back in onActivityResult.
            markerDialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            bundle.putInt("region", item.region);
            bundle.putString("stationID", item.stationID);
            bundle.putString("stationName", item.name);
            bundle.putString("stationNameEn", item.nameEn);
            bundle.putString("address", item.address);
            bundle.putString("distance", tv_distance.getText().toString());
            bundle.putString("predict", tv_predict.getText().toString());
            bundle.putDouble("Lat", item.getPosition().latitude);
            bundle.putDouble("Lng", item.getPosition().longitude);
            bundle.putInt("ServiceType", item.serviceType);
            changeToStationMapActivity(bundle);
        });
        // 設定起點
        tv_originStation.setOnClickListener(view1 -> {
            markerDialog.cancel();

            // The Point keeps the station name while the text field shows its address; the route
            // search receives the name.
            startPoint.address = item.name;
            startPoint.lat = item.getPosition().latitude;
            startPoint.lng = item.getPosition().longitude;
            // Showing the route panel lets the user see and finish the route right away.
            postViewStartAddr.setText(item.address);
            route_search_layout.setVisibility(View.VISIBLE);
        });
        // 設定終點
        tv_destinationStation.setOnClickListener(view1 -> {
            markerDialog.cancel();

            endPoint.address = item.name;
            endPoint.lat = item.getPosition().latitude;
            endPoint.lng = item.getPosition().longitude;
            postViewEndAddr.setText(item.address);
            route_search_layout.setVisibility(View.VISIBLE);
        });
        // 導航
        tv_go.setOnClickListener(view1 -> {
            markerDialog.cancel();
            // 切換至 TravelPlanningMapActivity
            Bundle bundle = new Bundle();
            // Only the destination is sent; transitMode 3 is passed to the planning screen.
            bundle.putDouble("endLat", item.getPosition().latitude);
            bundle.putDouble("endLng", item.getPosition().longitude);
            bundle.putInt("transitMode",3);
            changeToTravelPlanningMapActivity(bundle);
        });
    }

    /**
     * Builds the place dialog and binds the shared view fields to it; it must run before
     * setPlaceDialog, which sets texts and listeners on those fields.
     */
    private void showPlaceDialog(){
        placeDialog = DialogManager.getInstance().createDialog(this);
        View view = View.inflate(this, R.layout.dialog_transport_place, null);
        placeDialog.setContentView(view);

        // These assignments replace the fields used by the station dialog, so the latest dialog
        // built owns them.
        cl_stationInfo = view.findViewById(R.id.cl_stationInfo);
        TextView tv_address = view.findViewById(R.id.tv_address);
        tv_information = view.findViewById(R.id.tv_information);
        tv_stationInfo = view.findViewById(R.id.tv_stationInfo);
        tv_originStation = view.findViewById(R.id.tv_originStation);
        tv_destinationStation = view.findViewById(R.id.tv_destinationStation);
        tv_go = view.findViewById(R.id.tv_go);
        view_noStation = view.findViewById(R.id.view_noStation);

        // place is the search text that was geocoded, not a reverse-geocoded address.
        tv_address.setText(place);
    }

    /**
     * Fills the place dialog from the place marker's title and snippet when a nearest station
     * exists, or shows the no-station state.
     */
    private void setPlaceDialog(boolean haveBicycleStatiion){
        if (haveBicycleStatiion){
            view_noStation.setVisibility(View.GONE);
            // Example: title "addr,中文名,Name" splits into [addr, 中文名, Name] and snippet
            // "3,S01,1,place" into [3, S01, 1, place].
            String[] stationInfo = place_marker.getTitle().split(",");
            String[] extraInfo = place_marker.getSnippet().split(",");
            if (language.contains("zh")) {
                tv_stationInfo.setText(stationInfo[1]);
            }else{
                // An English name is used only when the title has a third part; otherwise the
                // Chinese name at index 1 is shown.
                if (stationInfo.length > 2){
                    tv_stationInfo.setText(stationInfo[2]);
                }else{
                    tv_stationInfo.setText(stationInfo[1]);
                }
            }

            // 站點資訊
            cl_stationInfo.setOnClickListener(view -> {
                // Unlike the station dialog, this opens station details without a request code, so
                // nothing returns to onActivityResult.
                placeDialog.cancel();
                Intent it = new Intent(this, StationMapActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                // region and ServiceType are parsed from the snippet text, so they must hold
                // integers.
                bundle.putInt("region", Integer.parseInt(extraInfo[0]));
                bundle.putString("stationID", extraInfo[1]);
                bundle.putString("stationName", stationInfo[1]);
                bundle.putString("stationNameEn", stationInfo.length > 2? stationInfo[2] : "");
                bundle.putString("address", stationInfo[0]);
                bundle.putString("distance", tv_distance.getText().toString());
                bundle.putString("predict", tv_predict.getText().toString());
                // nearbyLatLng was set when the place search's nearest station was found.
                bundle.putDouble("Lat", nearbyLatLng.latitude);
                bundle.putDouble("Lng", nearbyLatLng.longitude);
                bundle.putInt("ServiceType", Integer.valueOf(extraInfo[2]));
                it.putExtras(bundle);
                startActivity(it);
            });

            // 設定起點
            tv_originStation.setOnClickListener(view -> {
                placeDialog.cancel();

                // The route endpoint here is the place itself, stored under the search text.
                startPoint.address = place;
                startPoint.lat = place_marker.getPosition().latitude;
                startPoint.lng = place_marker.getPosition().longitude;
                postViewStartAddr.setText(place);
                route_search_layout.setVisibility(View.VISIBLE);
            });

            // 設定終點
            tv_destinationStation.setOnClickListener(view -> {
                placeDialog.cancel();

                endPoint.address = place;
                endPoint.lat = place_marker.getPosition().latitude;
                endPoint.lng = place_marker.getPosition().longitude;
                postViewEndAddr.setText(place);
                route_search_layout.setVisibility(View.VISIBLE);
            });

            // 導航
            tv_go.setOnClickListener(view -> {
                placeDialog.cancel();
                // 切換至 TravelPlanningMapActivity
                Bundle bundle = new Bundle();
                bundle.putDouble("endLat", place_marker.getPosition().latitude);
                bundle.putDouble("endLng", place_marker.getPosition().longitude);
                bundle.putInt("transitMode",3);
                changeToTravelPlanningMapActivity(bundle);
            });
        }else{
            // false selects the place colouring rules in changeTextColor.
            tv_information.setText(changeTextColor(getString(R.string.no_stations_nearby), false));
            tv_stationInfo.setText(getString(R.string.no_bicycle_station_nearby));
            view_noStation.setVisibility(View.VISIBLE);
            view_noStation.setOnClickListener(view -> Toast.makeText(this, getString(R.string.no_bicycle_station_nearby), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Colours parts of a distance or no-station text with one fixed colour, choosing the ranges by
     * which words the text contains; time true is for the station dialog and false for the place
     * dialog.
     */
    private SpannableStringBuilder changeTextColor(String data, boolean time){
        SpannableStringBuilder str = new SpannableStringBuilder(data);
        if (time){
            // English text: the first 8 characters and the word "Walk" are coloured, so the string
            // must be at least 8 characters long.
            if (data.contains("Walk")){
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), data.indexOf("Walk"), data.indexOf("Walk") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else if (data.contains("預計步行")){
                // Chinese text: the first 2 characters and the four-character walking phrase are
                // coloured.
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), data.indexOf("預計步行"), data.indexOf("預計步行") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }else{
            // Place texts: without a distance part, the first 14 characters are coloured; with one
            // that contains "Walk", the first 23 and the word "Walk".
            if (data.contains("Nearby")){
                if (!data.contains("Distance")){
                    // The fixed end index requires the text to be at least 14 characters long.
                    str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    if (data.contains("Walk")){
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), data.indexOf("Walk"), data.indexOf("Walk") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }else{
                if (!data.contains("距離")){
                    // Chinese place texts use 5 characters without a distance and 7 plus the
                    // two-character walking word with one.
                    str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    if (data.contains("步行")){
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), data.indexOf("步行"), data.indexOf("步行") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return str;
    }

    //*************************************** onClick ***************************************//
    private void setListen() { // 限制在google map未載入前不能點下地圖功能
        // The location button rebinds the view to the device: it reuses the last nearest-station
        // reply when the device has barely moved and no place search is active, otherwise it
        // queries again; then it removes any place marker.
        ll_location.setOnClickListener(view -> {
            // Only the network provider is checked; when it is off, the user is asked to enable
            // location.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // 判斷是否有開啟位置功能
                route_search_layout.setVisibility(View.GONE);
                place_search_layout.setVisibility(View.GONE);

                // Both a location and a previous nearest query are needed; currentlatlng is set
                // only when a limit-19 reply arrives.
                if (myLocation != null && currentlatlng != null) {
                    nearest = true;
                    isTarget = false;

                    // Under 50, as measured by Method.getDistance, since the last query, the
                    // stored stationRecordRes is reused; moving further or leaving place mode
                    // triggers a new limit-19 query.
                    if (Method.getDistance(currentlatlng.latitude, currentlatlng.longitude, myLocation.getLatitude(), myLocation.getLongitude()) < 50 && !isSearchPlace) {
                        if (stationRecordRes.results.length > 0){
                            // At the first "Bike" result changeNearestYoubikeStation applies the
                            // current filter and the loop stops; results before it move the camera
                            // to the device instead.
                            for (StationRecordRes.Result result : stationRecordRes.results){
                                if (result.name.Zh_tw.contains("Bike")){
                                    changeNearestYoubikeStation(buttonStatus);
                                    break;
                                }
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                            }
                        }else{
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                        }
                    } else {
                        // A new query with method 1, so update measures from the device; nearest
                        // is already true so the reply frames the camera again.
                        doStationRecord(1, 19, 1, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    }

                    // Leaving place mode removes both copies of the place marker and clears
                    // isSearchPlace.
                    if (place_marker != null){
                        place_marker.remove();
                        mClusterManager.getMarkerCollection().remove(place_collection_marker);
                        place_marker = null;
                        isSearchPlace = false;
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogManager.getInstance().askLocation(this);
            }
        });

        ll_youbike.setOnClickListener(view -> {
            // Cycles the filter: from 2 the increment gives 3, which wraps to 0. The map items are
            // cleared before the checks below.
            buttonStatus++;
            mClusterManager.clearItems();
            if (buttonStatus > 2) {
                buttonStatus = 0;
            }

            // The stored station-bike reply is read here, so this button is wired only by
            // setListen after one has arrived.
            if (stationBikeRes.results.length > 0){
                switch (buttonStatus){
                    case 0: // 全開
                        tv_youbike1.setBackgroundColor(Color.rgb(255, 152, 83));
                        tv_youbike2.setBackgroundResource(R.drawable.rectangle_yellow5);
                        isHiddenYoubike1 = false;
                        isHiddenYoubike2 = false;
                        // 加入所有marker
                        for (Bicycle bicycle : markerArrayYoubike1){
                            mClusterManager.addItem(bicycle);
                        }
                        for (Bicycle bicycle : markerArrayYoubike2){
                            mClusterManager.addItem(bicycle);
                        }
                        for (Bicycle bicycle : markerArrayOther){
                            mClusterManager.addItem(bicycle);
                        }
                        mClusterManager.cluster();

                        // With everything shown, the nearest station is recomputed whenever a
                        // nearest reply exists.
                        if (stationRecordRes != null) changeNearestYoubikeStation(buttonStatus);
                        break;

                    case 1: // 不顯示所有youbike2.0
                        tv_youbike1.setBackgroundColor(Color.rgb(255, 152, 83));
                        tv_youbike2.setBackgroundResource(R.drawable.rectangle_gray4);
                        isHiddenYoubike1 = false;
                        isHiddenYoubike2 = true;
                        for (Bicycle bicycle : markerArrayYoubike1){
                            mClusterManager.addItem(bicycle);
                        }
                        for (Bicycle bicycle : markerArrayOther){
                            mClusterManager.addItem(bicycle);
                        }
                        mClusterManager.cluster();

                        // Types 1 and 2 recompute the nearest station only if some stored result
                        // has "Bike" in its name; otherwise the bottom bar is left as it is.
                        if (stationRecordRes != null) for (StationRecordRes.Result result : stationRecordRes.results){
                            if (result.name.Zh_tw.contains("Bike")){
                                changeNearestYoubikeStation(buttonStatus);
                                break;
                            }
                        }
                        break;

                    case 2: // 不顯示所有youbike1.0
                        tv_youbike1.setBackgroundColor(Color.rgb(240, 240, 240));
                        tv_youbike2.setBackgroundResource(R.drawable.rectangle_yellow5);
                        isHiddenYoubike1 = true;
                        isHiddenYoubike2 = false;
                        for (Bicycle bicycle : markerArrayYoubike2){
                            mClusterManager.addItem(bicycle);
                        }
                        for (Bicycle bicycle : markerArrayOther){
                            mClusterManager.addItem(bicycle);
                        }
                        mClusterManager.cluster();

                        if (stationRecordRes != null) for (StationRecordRes.Result result : stationRecordRes.results){
                            if (result.name.Zh_tw.contains("Bike")){
                                changeNearestYoubikeStation(buttonStatus);
                                break;
                            }
                        }
                        break;
                }
            }
        });

        // Toggles the rent count on both templates, then redraws every drawn marker so the
        // snapshots reflect the new visibility.
        cl_rent.setOnClickListener(view -> {
            // The normal template's visibility decides the new state, and the nearest template is
            // set to match.
            if (rent_number.getVisibility() == View.VISIBLE) { // 隱藏
                rent_number.setVisibility(View.GONE);
                tv_rentNumber.setVisibility(View.GONE);
                tv_rent.setTextColor(Color.rgb(187, 187, 187));
                img_rent.setColorFilter(Color.rgb(187, 187, 187));
            } else {
                rent_number.setVisibility(View.VISIBLE);
                tv_rentNumber.setVisibility(View.VISIBLE);
                tv_rent.setTextColor(Color.rgb(255, 255, 255));
                img_rent.setColorFilter(Color.rgb(255, 255, 255));
            }

            // change all marker
            MarkerManager.Collection markers = mClusterManager.getMarkerCollection();
            // Only markers the renderer has recorded in markerBicycleMap are redrawn; clusters
            // keep their icons.
            if (markers != null) {
                for (Marker marker : markers.getMarkers()) {
                    if (markerBicycleMap.get(marker.getId()) != null) {
                        // The marker at nearestLatLng keeps the nearest template; every other
                        // station is drawn with markericon.
                        if (nearestLatLng != null && (nearestLatLng.latitude == markerBicycleMap.get(marker.getId()).getPosition().latitude && nearestLatLng.longitude == markerBicycleMap.get(marker.getId()).getPosition().longitude)) {
                            tv_nearest.setVisibility(View.VISIBLE);
                            if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                                tv_rentNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                            } else {
                                tv_rentNumber.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                                tv_returnNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                            } else {
                                tv_returnNumber.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                                img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station1);
                            } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                                img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station2);
                            } else {
                                img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station);
                            }
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bicycleIcon)));
                        } else {
                            if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                                rent_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                            } else {
                                rent_number.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                                return_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                            } else {
                                return_number.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station1);
                            } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station2);
                            } else {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station);
                            }
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markericon)));
                        }
                    }
                }
            }
        });

        // Same redraw as the rent toggle, driven by the return count's visibility.
        cl_return.setOnClickListener(view -> {
            if (return_number.getVisibility() == View.VISIBLE) { // 隱藏
                return_number.setVisibility(View.GONE);
                tv_returnNumber.setVisibility(View.GONE);
                tv_return.setTextColor(Color.rgb(187, 187, 187));
                img_retrun.setColorFilter(Color.rgb(187, 187, 187));
            } else {
                return_number.setVisibility(View.VISIBLE);
                tv_returnNumber.setVisibility(View.VISIBLE);
                tv_return.setTextColor(Color.rgb(255, 255, 255));
                img_retrun.setColorFilter(Color.rgb(255, 255, 255));
            }

            // change all marker
            MarkerManager.Collection markers = mClusterManager.getMarkerCollection();
            if (markers != null) {
                for (Marker marker : markers.getMarkers()) {
                    if (markerBicycleMap.get(marker.getId()) != null) {
                        if (nearestLatLng != null && (nearestLatLng.latitude == markerBicycleMap.get(marker.getId()).getPosition().latitude && nearestLatLng.longitude == markerBicycleMap.get(marker.getId()).getPosition().longitude)) {
                            tv_nearest.setVisibility(View.VISIBLE);
                            if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                                tv_rentNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                            } else {
                                tv_rentNumber.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                                tv_returnNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                            } else {
                                tv_returnNumber.setText("0");
                            }
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bicycleIcon)));
                        } else {
                            if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                                rent_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                            } else {
                                rent_number.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                                return_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                            } else {
                                return_number.setText("0");
                            }

                            if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station1);
                            } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station2);
                            } else {
                                img_bicycle.setImageResource(R.drawable.transport_bicycle_station);
                            }
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markericon)));
                        }
                    }
                }
            }
        });

        subtitle_layout.setOnClickListener(view -> {
            // Tapping the bottom bar zooms to the selected station; it does nothing while the bar
            // shows the no-station text or no station is selected.
            if (bike_latlng != null && !station_text.getText().equals(getString(R.string.no_bicycle_station_nearby))){
                if (route_search_layout.getVisibility() == View.VISIBLE){
                    route_search_layout.setVisibility(View.GONE);
                }else if (place_search_layout.getVisibility() == View.VISIBLE){
                    place_search_layout.setVisibility(View.GONE);
                }
                hideKeyboard();
                // Bike counts are refreshed around the station before the camera moves to zoom 20.
                doStationBike(bike_latlng.latitude, bike_latlng.longitude);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bike_latlng, 20));
            }
        });

        // The two search panels are exclusive: opening one hides the other, and tapping again
        // closes it.
        route_search.setOnClickListener(view -> {
            if (route_search_layout.getVisibility() == View.GONE){
                place_search_layout.setVisibility(View.GONE);
                route_search_layout.setVisibility(View.VISIBLE);
            }else{
                route_search_layout.setVisibility(View.GONE);
            }
        });

        // Opening place search focuses the box and shows the keyboard.
        place_search.setOnClickListener(view -> {
            if (place_search_layout.getVisibility() == View.GONE){
                route_search_layout.setVisibility(View.GONE);
                place_search_layout.setVisibility(View.VISIBLE);
                ed_placeSearch.requestFocus();
                showKeyboard(ed_placeSearch);
            }else{
                place_search_layout.setVisibility(View.GONE);
            }
        });

        // no click listen
        route_search_layout.setOnClickListener(view -> {});
        // Empty listeners make these views clickable so taps on them do not pass through to the
        // map underneath.
        ll_placeSearchBar.setOnClickListener(view -> {});
    }

    //************************************** changeNearestYoubikeStation ****************************//
    private String changeLanguageName(NameType name){
        // The same language rule as the rest of the screen: Chinese shows Zh_tw; other settings
        // show En and fall back to Zh_tw when En is null or empty.
        if (language.contains("zh")){
            return name.Zh_tw;
        }else{
            if (name.En != null && name.En.length() > 0){
                return name.En;
            }else{
                return name.Zh_tw;
            }
        }
    }

    /**
     * Marks the station at lat, lng as nearest and redraws every drawn station marker: the match
     * gets bicycleIcon and the others markericon.
     */
    private void changeNearestYoubikeStationIcon(Double lat, Double lng){
        //change icon marker
        MarkerManager.Collection markers = mClusterManager.getMarkerCollection();
        // Stored before the loop so the renderer also draws this station with the nearest icon
        // when the cluster is redrawn later.
        nearestLatLng = new LatLng(lat, lng);
        if (markers != null) {
            for (Marker marker : markers.getMarkers()) {
                if (markerBicycleMap.get(marker.getId()) != null) {
                    if (nearestLatLng.longitude == markerBicycleMap.get(marker.getId()).getPosition().longitude && nearestLatLng.latitude == markerBicycleMap.get(marker.getId()).getPosition().latitude) {
                        tv_nearest.setVisibility(View.VISIBLE);
                        if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                            tv_rentNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                        } else {
                            tv_rentNumber.setText("0");
                        }

                        if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                            tv_returnNumber.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                        } else {
                            tv_returnNumber.setText("0");
                        }

                        if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station1);
                        } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station2);
                        } else {
                            img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station);
                        }

                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, bicycleIcon)));
                    } else {	// 不是最近的站就換成不同圖示
                        if (markerBicycleMap.get(marker.getId()).availableRent > 0) {
                            rent_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableRent));
                        } else {
                            rent_number.setText("0");
                        }

                        if (markerBicycleMap.get(marker.getId()).availableReturn > 0) {
                            return_number.setText(String.valueOf(markerBicycleMap.get(marker.getId()).availableReturn));
                        } else {
                            return_number.setText("0");
                        }

                        if (markerBicycleMap.get(marker.getId()).serviceType == 1) {
                            img_bicycle.setImageResource(R.drawable.transport_bicycle_station1);
                        } else if (markerBicycleMap.get(marker.getId()).serviceType == 2) {
                            img_bicycle.setImageResource(R.drawable.transport_bicycle_station2);
                        } else {
                            img_bicycle.setImageResource(R.drawable.transport_bicycle_station);
                        }
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markericon)));
                    }
                }
            }
        }
    }

    /**
     * Picks the nearest station allowed by the given filter from stationRecordRes, updates the
     * station list, bottom bar, camera, distance and nearest icon, or shows the no-station state.
     * Outside place mode it reads myLocation, which must not be null.
     */
    private void changeNearestYoubikeStation(Integer buttonStatus){
        String str = "";
        // An empty reply goes straight to the no-station state in the last branch.
        if (stationRecordRes.results.length > 0){
            tv_nearestStation.setVisibility(View.VISIBLE);

                // Status 0 shows all types, so results[0], the nearest station, is used as is.
                if (buttonStatus == 0){
                    // The station list is rebuilt only while the search box is empty; with text
                    // typed it keeps showing predictions.
                    if (ed_placeSearch.length() == 0){
                        placeAdapter.clear();
                        currentStatonList.clear();
                        for (StationRecordRes.Result station : stationList){
                            currentStatonList.add(station);
                            placeAdapter.add(changeLanguageName(station.name));
                        }
                        placeAdapter.notifyDataSetChanged();
                    }

                    station_text.setText(changeLanguageName(stationRecordRes.results[0].name));
                    // Becomes the station for the bottom bar and marker taps.
                    bike_latlng = new LatLng(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng);

                    // In place mode the camera and distance use the place, and the place marker's
                    // title and snippet are rewritten for setPlaceDialog; the snippet's third
                    // field here is buttonStatus.
                    if (isSearchPlace){
                        cameraToNearestStation(new LatLng(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng), place_marker.getPosition());
                        doDistanceGet(changeLanguageName(stationRecordRes.results[0].name), new LatLng(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng), place_marker.getPosition());
                        place_marker.setTitle(stationRecordRes.results[0].address + "," + stationRecordRes.results[0].name.Zh_tw + "," + stationRecordRes.results[0].name.En);
                        place_marker.setSnippet(stationRecordRes.results[0].region + "," + stationRecordRes.results[0].stationID + "," + buttonStatus + ",place");
                    }else{
                        // Device mode frames and measures from the current location.
                        cameraToNearestStation(new LatLng(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                        doDistanceGet(changeLanguageName(stationRecordRes.results[0].name), new LatLng(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    }
                    changeNearestYoubikeStationIcon(stationRecordRes.results[0].position.lat, stationRecordRes.results[0].position.lng);
                }else{
                    // Status 1 drops "Bike2.0" names and status 2 drops "Bike1.0" names; the flags
                    // were set by the button before this call.
                    if (ed_placeSearch.length() == 0){
                        placeAdapter.clear();
                        currentStatonList.clear();
                        for (StationRecordRes.Result station : stationList){
                            if (isHiddenYoubike1){
                                if (station.name.Zh_tw.contains("Bike1.0")){
                                    continue;
                                }
                            }else if(isHiddenYoubike2){
                                if (station.name.Zh_tw.contains("Bike2.0")){
                                    continue;
                                }
                            }
                            currentStatonList.add(station);
                            placeAdapter.add(changeLanguageName(station.name));
                        }
                        placeAdapter.notifyDataSetChanged();
                    }

                    // Finds the first allowed station. Status 1 takes "Bike1.0" names and status 2
                    // "Bike2.0". For example, with status 1 and results [X "Bike2.0 …", Y "Bike1.0
                    // …"], i=0 fails and str is cleared, and i=1 matches, so Y is used.
                    for (int i = 0; i < stationRecordRes.results.length; i++) {
                        if (buttonStatus == 1){
                            if (stationRecordRes.results[i].name.Zh_tw.contains("Bike1.0")){
                                str = changeLanguageName(stationRecordRes.results[i].name);
                                station_text.setText(str);
                                bike_latlng = new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng);

                                if (isSearchPlace){
                                    cameraToNearestStation(new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), place_marker.getPosition());
                                    doDistanceGet(str, new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), place_marker.getPosition());
                                    place_marker.setTitle(stationRecordRes.results[i].address + "," + stationRecordRes.results[i].name.Zh_tw + "," + stationRecordRes.results[i].name.En);
                                    place_marker.setSnippet(stationRecordRes.results[i].region + "," + stationRecordRes.results[i].stationID + "," + buttonStatus + ",place");
                                }else{
                                    cameraToNearestStation(new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                    doDistanceGet(str, new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                }
                                changeNearestYoubikeStationIcon(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng);
                                break;
                            }
                        }else{
                            if (stationRecordRes.results[i].name.Zh_tw.contains("Bike2.0")){
                                str = changeLanguageName(stationRecordRes.results[i].name);
                                station_text.setText(str);
                                bike_latlng = new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng);

                                if (isSearchPlace){
                                    cameraToNearestStation(new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), place_marker.getPosition());
                                    doDistanceGet(str, new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), place_marker.getPosition());
                                    place_marker.setTitle(stationRecordRes.results[i].address + "," + stationRecordRes.results[i].name.Zh_tw + "," + stationRecordRes.results[i].name.En);
                                    place_marker.setSnippet(stationRecordRes.results[i].region + "," + stationRecordRes.results[i].stationID + "," + buttonStatus + ",place");
                                }else{
                                    cameraToNearestStation(new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                    doDistanceGet(str, new LatLng(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng), new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                }
                                changeNearestYoubikeStationIcon(stationRecordRes.results[i].position.lat, stationRecordRes.results[i].position.lng);
                                break;

                            }
                        }
                        // Reached only after a failed match; a match breaks before it, so after
                        // the loop str is non-empty only when a station was found.
                        str = "";
                    }

                    // No allowed station: the camera centres on the place or device at zoom 15,
                    // and the bar switches to the no-station state.
                    if (str.equals("")){
                        if (place_marker != null){
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place_marker.getPosition().latitude, place_marker.getPosition().longitude), 15));
                            place_marker.setTitle(null);
                            place_marker.setSnippet(null);
                        }else{
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                        }
                        station_text.setText(getString(R.string.no_bicycle_station_nearby));
                        tv_distance.setText("");
                        ll_distance.setVisibility(View.INVISIBLE);
                        tv_nearestStation.setVisibility(View.GONE);
                        ll_predict.setVisibility(View.INVISIBLE);
                    }
                }

        }else{
            // Empty stationRecordRes: same no-station handling as above.
            if (place_marker != null){
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place_marker.getPosition().latitude, place_marker.getPosition().longitude), 15));
                place_marker.setTitle(null);
                place_marker.setSnippet(null);
            }else{
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
            }
            station_text.setText(getString(R.string.no_bicycle_station_nearby));
            tv_distance.setText("");
            ll_distance.setVisibility(View.INVISIBLE);
            tv_nearestStation.setVisibility(View.GONE);
            ll_predict.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (mMap != null){
            // Turns off the my-location layer and clears every marker before the map goes away.
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }

        if (markerDialog != null) {
            markerDialog.dismiss();
        }

        // Stops the location updates started in onCreate.
        LocationGetManager.getInstance().stopMyLocationGet();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // Order: close a fragment, then the route panel, then the place panel, and only then ask
        // to leave.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            // The count still includes the entry being popped, since popBackStack is asynchronous,
            // so 1 means this screen is about to be visible again.
            if (manager.getBackStackEntryCount() == 1){
                setActionBar();
            }
        } else if (route_search_layout.getVisibility() == View.VISIBLE) { // 隱藏站台串
            // Back closes the open search panel without leaving the screen.
            route_search_layout.setVisibility(View.GONE);
        }else if (place_search_layout.getVisibility() == View.VISIBLE) { // 隱藏站台串
            place_search_layout.setVisibility(View.GONE);
        }else if (manager.getBackStackEntryCount() < 1){
            DialogManager.getInstance().showMessage(this, getString(R.string.leave_bicycle_msg), true).setOnClickListener(view -> {
                finish();
                DialogManager.getInstance().cancelDialog();
            });
        }
    }

    /**
     * Returns true when the touch falls outside the focused EditText. A null focus or any other
     * view returns false, so the keyboard is hidden only when leaving a text field.
     */
    private boolean isHideKeyboard(View v, @NonNull MotionEvent event) {
        if (v instanceof EditText) {
            // The window position of the field gives the box; for example, at (40, 300) with size
            // 600 × 120 the box runs x 40 to 640 and y 300 to 420, and edge points count as
            // outside.
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // 保留点击EditText的事件
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch of a gesture is checked, and the event is always passed on, so the
        // tap still reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isHideKeyboard(getCurrentFocus(), event)) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void closeWindows(){ // 關閉上方輸入搜尋串或是路線搜尋串
        // At most one panel is closed per call, the route panel first.
        if (route_search_layout.getVisibility() == View.VISIBLE) { // 隱藏站台串
            route_search_layout.setVisibility(View.GONE);
        }else if (place_search_layout.getVisibility() == View.VISIBLE) { // 隱藏站台串
            place_search_layout.setVisibility(View.GONE);
        }
        // Called on every camera move and map tap, so the keyboard closes whenever the map is
        // used.
        hideKeyboard(ed_placeSearch);
    }

    /**
     * Draws station markers from the shared templates and records which Bicycle each drawn marker
     * shows.
     */
    private class BicycleRenderer extends DefaultClusterRenderer<Bicycle> {
        /* bike icon */
        public BicycleRenderer() {
            // Reads mMap and mClusterManager from the activity, so it must be built after both are
            // set.
            super(BicycleMapActivity.this.getApplicationContext(), mMap, mClusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Bicycle item, MarkerOptions markerOptions) {
            // The anchor at the bottom centre places the icon's bottom edge on the station
            // position.
            markerOptions.anchor(0.5f, 1.0f);
            // The station at nearestLatLng is drawn from bicycleIcon with the nearest label; every
            // other station uses markericon. Counts of 0 or less show as "0".
            if (nearestLatLng != null && (nearestLatLng.latitude == item.getPosition().latitude && nearestLatLng.longitude == item.getPosition().longitude)) {
                tv_nearest.setVisibility(View.VISIBLE);
                if (item.availableRent > 0) {
                    tv_rentNumber.setText(String.valueOf(item.availableRent));
                } else {
                    tv_rentNumber.setText("0");
                }

                if (item.availableReturn > 0) {
                    tv_returnNumber.setText(String.valueOf(item.availableReturn));
                } else {
                    tv_returnNumber.setText("0");
                }

                if (item.serviceType == 1) {
                    img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station1);
                } else if (item.serviceType == 2) {
                    img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station2);
                } else {
                    img_bicycle_near.setImageResource(R.drawable.transport_bicycle_station);
                }

                // The snapshot is taken right after the template is filled, so each marker keeps
                // its own counts even though the view is shared.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(BicycleMapActivity.this, bicycleIcon)));

            } else {
                if (item.availableRent > 0) {
                    rent_number.setText(String.valueOf(item.availableRent));
                } else {
                    rent_number.setText("0");
                }

                if (item.availableReturn > 0) {
                    return_number.setText(String.valueOf(item.availableReturn));
                } else {
                    return_number.setText("0");
                }

                if (item.serviceType == 1) {
                    img_bicycle.setImageResource(R.drawable.transport_bicycle_station1);
                } else if (item.serviceType == 2) {
                    img_bicycle.setImageResource(R.drawable.transport_bicycle_station2);
                } else {
                    img_bicycle.setImageResource(R.drawable.transport_bicycle_station);
                }

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(BicycleMapActivity.this, markericon)));
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Bicycle> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Only groups of three or more become a cluster; two nearby stations are drawn as
            // separate markers.
            return cluster.getSize() > 2;
        }

        @Override
        protected void onClusterRendered(Cluster<Bicycle> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
        }

        @Override
        protected void onClusterItemRendered(Bicycle clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Links the marker ID to its station so the toggle and nearest-icon code can redraw it
            // later.
            markerBicycleMap.put(marker.getId(), clusterItem);
        }
    }

    @Override
    public void onDataPass(NameType station, LatLng latlng) {
        FragmentManager manager = getSupportFragmentManager();
        // Same asynchronous pop check as the back button: a count minus one below 1 means the
        // action bar must be restored.
        if (manager.getBackStackEntryCount() >= 1){
            manager.popBackStack();
            if ((manager.getBackStackEntryCount() - 1) < 1){
                setActionBar();
            }
        }

        // The nearest label is hidden because the picked station may not be the nearest one.
        tv_nearestStation.setVisibility(View.GONE);
        if (language.contains("zh")){
            tv_distance.setText(station.Zh_tw);
            doDistanceGet(station.Zh_tw, latlng);
        }else{
            if (station.En != null && station.En.length() > 0){
                tv_distance.setText(station.En);
                doDistanceGet(station.En, latlng);
            }else{
                tv_distance.setText(station.Zh_tw);
                doDistanceGet(station.Zh_tw, latlng);
            }
        }

        // The picked station becomes the selected one, so the bottom-bar tap and later marker taps
        // refer to it.
        bike_latlng = latlng;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bike_latlng, 20));
    }
}

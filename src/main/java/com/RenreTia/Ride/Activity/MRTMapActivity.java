/*
 * Shows metro stations on a Google map and lets the user search for stations, places and routes
 * between two stations. When the map is ready, the activity asks DataManager for metro data.
 * DataManager answers through the Observer callback update(), which draws each station as a marker
 * and each line as polylines, then builds the search lists and wires up the panels. A location
 * stream marks the nearest station and requests nearby and favourite station records, while
 * DistanceGet fills in the walking distance and time shown in the subtitle bar and in the station
 * or place dialog. The chosen start and end stations are kept as Points and passed to other
 * screens in Bundles.
 */
package com.RenreTia.Ride.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Adapter.Transport.TransportMRTNearbyStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTRouteSearchAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTRouteSearchStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTStationSearchAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportRouteRecordAdapter;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.DataType.StationRecord.Line;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateRes;
import com.RenreTia.Ride.Fragment.Transport.TransportLoveStationFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.GoogleAPI.GecodeGet;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives every DataManager response through update() and every map tap through onMarkerClick.
 * Station marker titles hold "Zh_tw,address,En" and snippets hold a three-digit region followed by
 * the station ID, and most handlers parse these strings rather than keep a separate lookup table.
 */
public class MRTMapActivity extends BaseActivity implements Observer, GoogleMap.OnMarkerClickListener {

    private View view_noStation;
    private EditText ed_placeSearch;
    private ListView lv_nearbyStation, lv_placeSearch;
    private TextView tv_information, tv_stationInfo, tv_originStation, tv_destinationStation, tv_go;
    private ConstraintLayout cl_stationInfo, cl_routeSearch;
    private LinearLayout subtitle_layout, ll_distance, ll_predict, route_search, station_search, ll_location, ll_stationSearch, ll_stationSearchBar;
    private ImageView img_startStation, img_changeAddress, img_delete, img_endStation;
    private TextView tv_startAddress, tv_endAddress, tv_nearestStation, tv_distance, tv_predict;
    private TextView station_text;
    /**
     * Endpoints of the route being built. They are set by the station dialogs, the marker and
     * place dialogs and the saved-record dialogs, swapped by img_changeAddress, and read when the
     * route search screen is opened.
     */
    private Point startPoint, endPoint;
    /**
     * nearbyLatLng is the station found nearest a searched place, and the place dialog uses it.
     * stationLatLng is the last station the user picked; it stays null until a pick, which the
     * location callback in onCreate checks before recentring.
     */
    private LatLng nearbyLatLng, stationLatLng;
    /**
     * Filled from RouteRecordRes: mode 1 responses replace the history list, and any other mode
     * replaces the favourites list.
     */
    private ArrayList<RouteRecordRes.Result> routeSearchLoveList = new ArrayList<>(), routeSearchHistoryList = new ArrayList<>();
    /**
     * One Line row per nearby station after rows for the same station on different lines are
     * merged.
     */
    private ArrayList<Line> nearbyStationList = new ArrayList<>();
    /**
     * stationSearchList is built once in stationSearchInit and holds every station tagged with its
     * region and line. transportMRTRouteSearchStationList backs the station column of
     * showStationDialog.
     */
    private ArrayList<Station> transportMRTRouteSearchStationList, stationSearchList;
    private ArrayList<StationMetroRes.Line> transportMRTRouteSearchList;
    private TransportMRTNearbyStationAdapter nearbyStationAdapter;
    private TransportRouteRecordAdapter transportRouteRecordLoveAdapter, transportRouteRecordHistoryAdapter;
    private TransportMRTRouteSearchAdapter transportMRTRouteSearchAdapter;
    private TransportMRTRouteSearchStationAdapter transportMRTRouteSearchStationAdapter;
    private LinearLayout love_btn, history_btn, route_search_btn;
    private LocationManager locationManager;
    /**
     * While this dialog is showing, doDistanceGet writes the walking estimate into its
     * tv_information instead of storing place fields.
     */
    private AlertDialog markerDialog;
    private AlertDialog placeDialog;
    /**
     * place is the text of the last geocoded search. placeInfo, distance and predict are filled by
     * doDistanceGet for a searched place and read later by showPlaceDialog. An empty userID means
     * the user is not logged in.
     */
    private String place, placeInfo, distance, predict, language, userID = "";
    /**
     * Coordinates passed in the intent extras; 0 for both means none were given.
     */
    private double lat = 0, lng = 0;

    private MapFragment mFragment;
    private GoogleMap mMap;
    private Location myLocation;
    /**
     * A single marker reused for every geocoded place. Its title is "address,Zh_tw,En" and its
     * snippet is "region,stationID" once a nearest station is known; both are null when no station
     * was found.
     */
    private Marker place_marker;

    /**
     * Every station marker in the order it was drawn. Markers are looked up by exact coordinates
     * or by title text.
     */
    private ArrayList<Marker> mMarkerArray = new ArrayList<>();
    /**
     * Favourite station IDs, with A1, A2 and A3 already stored as BL12, O15 and Y20, so
     * comparisons must map marker IDs the same way.
     */
    private ArrayList<String> loveStationList = new ArrayList<>();
    private boolean isLove = false;
    /**
     * region is the region of the route being chosen and is sent to the route search screen.
     * lineWidth starts at 50 and is replaced in onCreate by a width based on the screen.
     */
    private int region, lineWidth = 50;
    /**
     * station_marker is the station whose distance the subtitle shows. nearestMarker is the one
     * drawn with the nearest label, and it is reset to the plain icon before another marker takes
     * that role.
     */
    private Marker station_marker = null, nearestMarker = null;
    /**
     * City index used throughout: 0 matches regions 1, 3 and 101, 1 matches region 4, and 2
     * matches regions 6 and 24, as the filters below show.
     */
    private int choice = 0;
    /**
     * first makes the location callback's setup run once. stationMetrofirst lets only the first
     * successful metro response draw the map. isSearchPlace marks that the next distance result
     * belongs to a searched place. isMoveToNearest sends a subtitle tap to nearestMarker.
     */
    private boolean first = false, stationMetrofirst = false, isSearchPlace = false, isMoveToNearest = false;
    private ArrayAdapter<String> placeAdapter;
    /**
     * Kept after the first successful metro response for the dialogs that list lines and stations;
     * it is null before that.
     */
    private StationMetroRes stationMetroRes;
    private TextView tv_kaohsiung, tv_taichung, tv_taipeiTaoyuan;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the image map and the route search screens are started with request code 100; only
        // a result code of 100 carries a chosen station back.
        if (requestCode == 100 && resultCode == 100) {
            Bundle responseBundle = data.getExtras();
            tv_distance.setText(responseBundle.getString("distance", ""));
            tv_predict.setText(responseBundle.getString("predict", ""));
            stationLatLng = new LatLng(responseBundle.getDouble("lat"), responseBundle.getDouble("lng"));
            tv_nearestStation.setVisibility(View.INVISIBLE);

            // The match uses exact double equality, so station_marker changes only when a marker
            // sits at exactly the returned coordinates; otherwise the previous station_marker
            // stays.
            for (Marker marker : mMarkerArray) {
                if (marker.getPosition().latitude == stationLatLng.latitude && marker.getPosition().longitude == stationLatLng.longitude) {
                    station_marker = marker;
                    break;
                }
            }
            // The station name key is chosen by language, and doDistanceGet also writes that name
            // into the subtitle.
            if (language.contains("zh")) {
                doDistanceGet(responseBundle.getString("stationName"), stationLatLng);
            } else {
                doDistanceGet(responseBundle.getString("stationNameEn"), stationLatLng);
            }
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mrt_map);

        // Registering before the favourite-station request (mode 2, limit 0) goes out lets
        // update() receive its response.
        DataManager.getInstance().addObserver(this);
        doStationRecord(2, 0);

        setActionBar();
        // findView must run before initPlaceList, which adds a header and adapter to
        // lv_placeSearch.
        findView();
        initPlaceList();

        // For example, a screen 1080 px wide gives 1080 / 25 = 43 px line width, computed by
        // integer division.
        lineWidth = getResources().getDisplayMetrics().widthPixels / 25;

        // If the stored language cannot be read, the screen falls back to "zh", which selects the
        // Chinese names in every language check below.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            lat = getIntent().getExtras().getDouble("Lat", 0);
            lng = getIntent().getExtras().getDouble("Lng", 0);
        }

        // All map setup waits for the map callback. Gestures stay off until update() has drawn the
        // metro data and turns them back on.
        mFragment.getMapAsync(mMap -> {
            this.mMap = mMap;

            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMarkerClickListener(this);
            // Moving the camera or tapping the map closes whichever search panel is open.
            mMap.setOnCameraMoveListener(this::closeWindows);
            mMap.setOnMapClickListener(lng -> closeWindows());

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Coordinates from the intent take priority; otherwise the camera starts on a fixed
            // coordinate until a location arrives.
            if (lat != 0 && lng != 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15F));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15F));
            }

            // The callback fires on every location update, and the first flag limits the one-time
            // work below to the first fix.
            LocationGetManager.getInstance().startMyLocationGet(this, location -> {

                myLocation = location;

                if (!first) {
                    first = true;
                    // java.util.Observable adds an observer only if it is not already registered,
                    // so calling this again does not cause duplicate updates.
                    DataManager.getInstance().addObserver(this);

                    // If the station list was built before any location was known, every distance
                    // is still 0. A zero on the first entry therefore means the distances must be
                    // computed and the list sorted now.
                    if (stationSearchList != null && stationSearchList.size() > 0 && stationSearchList.get(0).distance == 0) {
                        calcStationDistance();
                    }

                    // When the user has already picked a station, the camera and the subtitle are
                    // left alone.
                    if (stationLatLng == null) {
                        if (lat == 0 && lng == 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));
                        }

                        // The placeholder text means nothing is selected yet. If the markers are
                        // not drawn yet, update() does this search after drawing instead.
                        if (station_text.getText().equals(getString(R.string.station_select_enter))) {
                            if (mMarkerArray.size() > 0) {
                                findNearestMarker(myLocation.getLatitude(), myLocation.getLongitude());
                            }
                        }
                    }

                    // Asks for the 20 stations nearest the user, which update() turns into the
                    // nearby list.
                    doStationRecord(1, 20);
                }
            });

            // The cached copy is requested first and then a fresh one. Both reach update(), but
            // only the first response with status 0 is drawn.
            DataManager.getInstance().getLocalData(StationMetroRes.class);
            doStationMetro();
        });
    }

    private void setActionBar() {
        setTitle(getString(R.string.mrt));
        // popBackStack runs asynchronously, so the count read right after it still includes the
        // entry being popped. Subtracting one shows whether that entry was the last; if so, the
        // activity's own action bar is rebuilt and both route lists are fetched again.
        setBack(true).setOnClickListener(view -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                fragmentManager.popBackStack();
                if (fragmentManager.getBackStackEntryCount() - 1 < 1) {
                    setActionBar();

                    doRouteRecord(1);
                    doRouteRecord(2);
                }
            } else {
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_mrt_msg), true)
                             .setOnClickListener(v -> {
                                 DialogManager.getInstance().cancelDialog();
                                 finish();
                             });
            }
        });

        // The favourites screen needs a login; without a user ID the login screen opens instead.
        setButton(1, R.drawable.transport_star_icon).setOnClickListener(view -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                closeWindows();
                switchToLoveStationFragment();
            }
        });
        // Opens the image map for the city nearest the user, or city 0 when no location is known
        // yet.
        setButton(2, R.drawable.transport_map_icon).setOnClickListener(view -> {
            closeWindows();
            changeToTransportMRTImageMapFragment(myLocation != null ? (calcCountyDistance()) : 0);
        });
    }

    private void findView() {
        // The map lives in a platform MapFragment, so it is found through getFragmentManager
        // rather than the support manager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        cl_routeSearch = findViewById(R.id.cl_routeSearch);
        ll_stationSearch = findViewById(R.id.ll_stationSearch);
        subtitle_layout = findViewById(R.id.subtitle_layout);
        ll_distance = findViewById(R.id.ll_distance);
        ll_predict = findViewById(R.id.ll_predict);
        route_search = findViewById(R.id.route_search);
        station_search = findViewById(R.id.station_search);
        ll_location = findViewById(R.id.ll_location);
        ll_stationSearchBar = findViewById(R.id.ll_stationSearchBar);
        img_startStation = findViewById(R.id.img_startStation);
        img_endStation = findViewById(R.id.img_endStation);
        img_delete = findViewById(R.id.img_delete);
        tv_taipeiTaoyuan = findViewById(R.id.tv_taipeiTaoyuan);
        tv_taichung = findViewById(R.id.tv_taichung);
        tv_kaohsiung = findViewById(R.id.tv_kaohsiung);
        tv_nearestStation = findViewById(R.id.tv_nearestStation);
        station_text = findViewById(R.id.station_text);
        tv_distance = findViewById(R.id.tv_distance);
        tv_predict = findViewById(R.id.tv_predict);
        tv_startAddress = findViewById(R.id.tv_startAddress);
        tv_endAddress = findViewById(R.id.tv_endAddress);

        ed_placeSearch = findViewById(R.id.ed_placeSearch);
        lv_nearbyStation = findViewById(R.id.lv_nearbyStation);
        lv_placeSearch = findViewById(R.id.lv_placeSearch);
    }

    private void initPlaceList() {
        StationSearchHeader stationSearchHeader = new StationSearchHeader(this);
        // The header is added before setAdapter, the order older ListView versions require. It
        // takes position 0 of every click.
        lv_placeSearch.addHeaderView(stationSearchHeader);
        stationSearchHeader.tv_title.setText(getString(R.string.address_search_results));

        placeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv_placeSearch.setAdapter(placeAdapter);
        lv_placeSearch.setOnItemClickListener((parent, view, position, id) -> {
            // skip the header row
            position--;
            if (position < 0) return;
            // The single "no results" row that doPlacesGet adds is ignored; any other row is
            // geocoded.
            if (!placeAdapter.getItem(position).equals(getString(R.string.no_results))) {
                ll_stationSearch.setVisibility(View.GONE);
                hideKeyboard(ed_placeSearch);
                doLocationGet(placeAdapter.getItem(position));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);

        // The user ID is re-read on every start, so a login completed on the login screen takes
        // effect when the user returns.
        userID = DataManager.getInstance().getUserId();
        // Route records are fetched only for a logged-in user, and only for modes where
        // DataManager.getRouteRecord(1, mode) returns false.
        if (!userID.equals("")) {
            if (!DataManager.getInstance().getRouteRecord(1, 1)) {
                doRouteRecord(1);
            }
            if (!DataManager.getInstance().getRouteRecord(1, 2)) {
                doRouteRecord(2);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // The observer is removed while paused; onResume and onStart add it back.
        DataManager.getInstance().deleteObserver(this);
    }

    private void switchToLoveStationFragment() {
        // type 1 is sent, plus the user's coordinates when a fix exists; without one the fragment
        // receives no Lat and Lng keys.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        if (myLocation != null) {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
        }
        switchTo(new TransportLoveStationFragment(), bundle);
    }

    private void changeToTransportMRTImageMapFragment(int choice) {
        Intent intent = new Intent(this, MRTImageMapActivity.class);
        Bundle bundle = new Bundle();
        // The city index from calcCountyDistance is sent as "city"; a chosen station comes back
        // through onActivityResult with code 100.
        bundle.putInt("city", choice);
        intent.putExtras(bundle);
        startActivityForResult(intent, 100);
    }

    /**
     * Requires startPoint and endPoint to be set, which route_search_btn checks only through the
     * two address texts. Each English address falls back to the Chinese one when it is null or
     * empty.
     */
    private void changeToTransportRouteSearchFragment() {

        Intent intent = new Intent(this, BNContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.TransportRouteSearchFragment);
        bundle.putInt("type", 1);
        bundle.putInt("region", region);
        bundle.putString("startAddress", startPoint.address);
        bundle.putString("endAddress", endPoint.address);
        bundle.putString("startAddressEn", startPoint.address_En != null && startPoint.address_En.length() > 0 ? startPoint.address_En : startPoint.address);
        bundle.putString("endAddressEn", endPoint.address_En != null && endPoint.address_En.length() > 0 ? endPoint.address_En : endPoint.address);

        intent.putExtra("Bundle", bundle);
        startActivityForResult(intent, 100);
    }

    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    private void changeToTravelPlanningMapActivity(Bundle bundle) {
        Intent intent = new Intent(this, TravelPlanningMapActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running TravelPlanningMapActivity forward
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void doStationMetro() {
        // The response arrives asynchronously in update() as a StationMetroRes.
        DataManager.getInstance().updateStationMetroData();
    }

    /**
     * Measures from the user's position to the station. Without a fix, no request is sent and both
     * lines show the unable-to-estimate messages.
     */
    private void doDistanceGet(String name, LatLng lng2) {
        station_text.setText(name);
        if (myLocation != null) {
            doDistanceGet(name, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), lng2, false);
        } else {
            ll_distance.setVisibility(View.VISIBLE);
            ll_predict.setVisibility(View.VISIBLE);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            tv_distance.setText(getString(R.string.unable_estimate));
            tv_predict.setText(getString(R.string.unable_get_position));
        }
    }

    /**
     * Walking distance from lng1 to lng2. The subtitle shows placeholders until the callback
     * replaces them, and puchCamera also frames both points on the map.
     */
    private void doDistanceGet(String name, LatLng lng1, LatLng lng2, boolean puchCamera) {
        ll_distance.setVisibility(View.VISIBLE);
        ll_predict.setVisibility(View.VISIBLE);
        station_text.setText(name);
        tv_distance.setText(getString(R.string.estimating));
        tv_predict.setText("...");

        // The result is applied on the UI thread because it writes to views and the map.
        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(lng1.latitude, lng1.longitude), new com.google.maps.model.LatLng(lng2.latitude, lng2.longitude), TravelMode.WALKING, distanceMatrixRes -> {
            try {
                runOnUiThread(() -> {
                    if (distanceMatrixRes.rows[0].elements[0].status.equals("OK")) {

                        // From 1000 m up, the API's readable text is used; below that, the meter
                        // count is formatted locally. For example, 850 m gives the unit_meter2
                        // string filled with 850.
                        if (distanceMatrixRes.rows[0].elements[0].distance.inMeters >= 1000) // >=1km
                        {
                            tv_distance.setText(distanceMatrixRes.rows[0].elements[0].distance.humanReadable); //km

                        } else {
                            tv_distance.setText(getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters));
                        }
                        // Durations under 60 s use the local seconds string; for example, 45 s
                        // gives unit_second_with_space with 45.
                        if (distanceMatrixRes.rows[0].elements[0].duration.inSeconds >= 60) // >=1min
                        {
                            tv_predict.setText(distanceMatrixRes.rows[0].elements[0].duration.humanReadable); //min
                        } else {
                            tv_predict.setText(getString(R.string.unit_second_with_space, distanceMatrixRes.rows[0].elements[0].duration.inSeconds));
                        }

                        // An open station dialog gets one combined line built from the same rules.
                        // It is tested first, so a searched-place result is not stored while a
                        // marker dialog is showing.
                        if (markerDialog != null && markerDialog.isShowing()) {

                            if (distanceMatrixRes.rows[0].elements[0].distance.inMeters >= 1000) {
                                String distance = getString(R.string.str_distance_estimate_time, distanceMatrixRes.rows[0].elements[0].distance.humanReadable, distanceMatrixRes.rows[0].elements[0].duration.humanReadable);
                                tv_information.setText(changeTextColor(distance, true));
                            } else if (distanceMatrixRes.rows[0].elements[0].duration.inSeconds >= 60) {
                                String distance = getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters), distanceMatrixRes.rows[0].elements[0].duration.humanReadable);
                                tv_information.setText(changeTextColor(distance, true));
                            } else {
                                String distance = getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters), getString(R.string.unit_second_with_space, distanceMatrixRes.rows[0].elements[0].duration.inSeconds));
                                tv_information.setText(changeTextColor(distance, true));
                            }
                        } else if (isSearchPlace) {

                            // The flag is cleared so only this one result is stored. The distance
                            // and predict fields written here are copied into the subtitle by
                            // showPlaceDialog.
                            isSearchPlace = false;
                            if (distanceMatrixRes.rows[0].elements[0].distance.inMeters >= 1000) {
                                distance = distanceMatrixRes.rows[0].elements[0].distance.humanReadable;
                                predict = distanceMatrixRes.rows[0].elements[0].duration.humanReadable;
                                placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                            } else if (distanceMatrixRes.rows[0].elements[0].duration.inSeconds >= 60) {
                                distance = getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters);
                                predict = distanceMatrixRes.rows[0].elements[0].duration.humanReadable;
                                placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                            } else {
                                distance = getString(R.string.unit_meter2, distanceMatrixRes.rows[0].elements[0].distance.inMeters);
                                predict = getString(R.string.unit_second_with_space, distanceMatrixRes.rows[0].elements[0].duration.inSeconds);
                                placeInfo = getString(R.string.str_distance_place_estimate_time, distance, predict);
                            }
                        }
                        // When asked, the camera frames both points: straight-line distance picks
                        // a zoom and the bounds' centre becomes the target.
                        if (puchCamera) {
                            try {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(lng1);
                                builder.include(lng2);
                                LatLngBounds bounds = builder.build();
                                float results[] = new float[1];
                                Location.distanceBetween(lng1.latitude, lng1.longitude, lng2.latitude, lng2.longitude, results);
                                // zoom level chosen by the distance between both points
                                int dis;
                                // Shorter distances give higher zoom; for example, 1,200 m is not
                                // under 1000 but is under 2500, so the zoom is 14.
                                if (results[0] < 100) {
                                    dis = 19;
                                } else if (results[0] < 150) {
                                    dis = 18;
                                } else if (results[0] < 300) {
                                    dis = 17;
                                } else if (results[0] < 500) {
                                    dis = 16;
                                } else if (results[0] < 1000) {
                                    dis = 15;
                                } else if (results[0] < 2500) {
                                    dis = 14;
                                } else if (results[0] < 5500) {
                                    dis = 13;
                                } else if (results[0] < 15000) {
                                    dis = 12;
                                } else if (results[0] < 22000) {
                                    dis = 11;
                                } else if (results[0] < 30000) {
                                    dis = 10;
                                } else if (results[0] < 44000) {
                                    dis = 9;
                                } else if (results[0] < 150000) {
                                    dis = 8;
                                } else {
                                    dis = 7;
                                }
                                // The centre of the two-point bounds keeps both the station and
                                // the place on screen at the chosen zoom.
                                LatLng latlng = bounds.getCenter();
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, dis);
                                mMap.moveCamera(cameraUpdate);

                            } catch (Exception e) {
                                // If building the bounds or moving the camera throws, the camera
                                // falls back to the place marker at zoom 15.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place_marker.getPosition(), 15));
                            }

                        }
                    } else {
                        // A non-OK status carries two comma-separated messages: the first is shown
                        // as the distance text and the second as the time text.
                        String[] message = distanceMatrixRes.rows[0].elements[0].status.split(",");
                        tv_distance.setText(message[0]);
                        tv_predict.setText(message[1]);
                        if (markerDialog != null && markerDialog.isShowing()) {
                            String distance = getString(R.string.str_distance_estimate_time, message[0], message[1]);
                            tv_information.setText(changeTextColor(distance, true));
                        } else if (isSearchPlace) {
                            isSearchPlace = false;
                            placeInfo = getString(R.string.str_distance_place_estimate_time, message[0], message[1]);
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Colours fixed parts of a formatted estimate string. Station-dialog strings use isStation
     * true and place strings use false. The character counts assume the exact wording of the
     * string resources, and strings matching no branch come back unstyled.
     */
    private SpannableStringBuilder changeTextColor(String stringID, boolean isStation) {
        SpannableStringBuilder s = new SpannableStringBuilder(stringID);

        if (isStation) {
            // For the station text, the English form colours the first 8 characters and the word
            // "Walk". The Unicode-escaped form colours the first 2 characters and that
            // four-character phrase.
            if (stringID.contains("Walk")) {
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), stringID.indexOf("Walk"), stringID.indexOf("Walk") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (stringID.contains("\u9810\u8a08\u6b65\u884c")) {
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), stringID.indexOf("\u9810\u8a08\u6b65\u884c"), stringID.indexOf("\u9810\u8a08\u6b65\u884c") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // For the place text, the English form without "Distance" colours the first 14
            // characters; with both "Distance" and "Walk", it colours the first 23 characters and
            // the word "Walk".
            if (stringID.contains("Nearby")) {
                if (!stringID.contains("Distance")) {
                    s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (stringID.contains("Walk")) {
                    s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), stringID.indexOf("Walk"), stringID.indexOf("Walk") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!stringID.contains("\u8ddd\u96e2")) {
                // The non-English forms are told apart by two Unicode-escaped words. Without the
                // first, the first 5 characters are coloured; with the second, the first 7
                // characters and that two-character word are coloured.
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (stringID.contains("\u6b65\u884c")) {
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), stringID.indexOf("\u6b65\u884c"), stringID.indexOf("\u6b65\u884c") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    /**
     * Autocomplete is biased toward the user's position, or toward a fixed coordinate before any
     * fix.
     */
    private void doPlacesGet(String keyword) {
        LatLng lng;
        if (myLocation != null) {
            lng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        } else {
            lng = new LatLng(25.0329694, 121.56541770000001);
        }
        Places.autoComplete(keyword, lng, result -> {
            // Each result replaces the list. An empty result leaves one "no results" row, which
            // the item click in initPlaceList ignores.
            placeAdapter.clear();
            if (result.size() == 0) {
                placeAdapter.add(getString(R.string.no_results));
            } else {
                placeAdapter.addAll(result);
            }
        });
    }

    private void doLocationGet(String place) {
        GecodeGet.get(place, lng -> {
            // a result of lat:0 lng:0 means the lookup failed
            if (lng.latitude == 0 && lng.longitude == 0) {
                Toast.makeText(this, getString(R.string.order_too_frequent), Toast.LENGTH_LONG).show();
            } else {
                // Centres on the geocoded point before the marker is placed or moved.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 15));

                // Only one place marker exists; later searches move it instead of adding another.
                if (place_marker == null) {
                    View markerView = View.inflate(this, R.layout.marker_transport_place, null);
                    MarkerOptions newMarkerOption = new MarkerOptions()
                            .position(lng)
                            .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerView)));
                    place_marker = mMap.addMarker(newMarkerOption);

                } else {
                    place_marker.setPosition(lng);
                }
                this.place = place;
                // Requests the single nearest station to the place (mode 1, limit 1); update()
                // handles the answer in its limit == 1 branch.
                doStationRecord(1, 1, place_marker.getPosition());
            }
        });
    }

    /**
     * Callers send mode 4 when deleting a favourite route and mode 2 when deleting a history
     * entry. Region 3 is recorded as region 1.
     */
    private void doRouteRecordUpdate(int mode, int region, Point startPoint, Point endPoint) {
        RouteRecordUpdateReq routeRecordUpdateReq = new RouteRecordUpdateReq();
        routeRecordUpdateReq.type = 1; // 1: mrt
        if (region == 3) {
            routeRecordUpdateReq.region = 1;
        } else {
            routeRecordUpdateReq.region = region;
        }

        routeRecordUpdateReq.mode = mode;
        routeRecordUpdateReq.startPoint = startPoint;
        routeRecordUpdateReq.endPoint = endPoint;

        DataManager.getInstance().updateRouteRecordUpdateData(routeRecordUpdateReq);
    }

    /**
     * Requests saved routes: update() stores mode 1 responses as history and other modes as
     * favourites.
     */
    private void doRouteRecord(int mode) {
        RouteRecordReq routeRecordReq = new RouteRecordReq();
        routeRecordReq.type = 1; // 1: mrt
        routeRecordReq.mode = mode;
        DataManager.getInstance().updateRouteRecordData(routeRecordReq);
    }

    private void doStationRecordUpdate(int mode, int region, String stationID) {
        // As with route records, region 3 is sent as region 1.
        if (region == 3) {
            region = 1;
        }

        // A null stationID makes the switch throw, and the catch below swallows it, so no request
        // is sent.
        try {
            // stations A1-A3 are recorded as BL12, O15 and Y20
            switch (stationID) {
                case "A1":
                    stationID = "BL12";
                    break;
                case "A2":
                    stationID = "O15";
                    break;
                case "A3":
                    stationID = "Y20";
                    break;
            }

            StationRecordUpdateReq stationRecordUpdateReq = new StationRecordUpdateReq();
            stationRecordUpdateReq.type = 1; // 1: mrt
            stationRecordUpdateReq.region = region;
            stationRecordUpdateReq.mode = mode;
            stationRecordUpdateReq.stationID = stationID;
            DataManager.getInstance().updateStationRecordUpdateData(stationRecordUpdateReq);
        } catch (Exception ignored) {
        }
    }

    private void doStationRecord(int mode, int limit) {
        // Without a fix the request carries (0, 0) as its location.
        if (myLocation == null) {
            doStationRecord(mode, limit, new LatLng(0, 0));
        } else {
            doStationRecord(mode, limit, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        }
    }

    private void doStationRecord(int mode, int limit, LatLng lng) {
        try {
            StationRecordReq stationRecordReq = new StationRecordReq();
            stationRecordReq.type = 1; // 1: mrt
            stationRecordReq.mode = mode;
            stationRecordReq.location = new Position();
            stationRecordReq.limit = limit;
            stationRecordReq.location.lat = lng.latitude;
            stationRecordReq.location.lng = lng.longitude;

            // Any exception while building or sending the request is swallowed, so a failed
            // request leaves the lists unchanged.
            DataManager.getInstance().updateStationRecordData(stationRecordReq);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Dispatches on response type. Only the branches that touch views or the map hop to the UI
        // thread; the route and favourite branches update their lists directly.
        if (data instanceof StationMetroRes) {
            if (!stationMetrofirst) {
                stationMetroRes = ((StationMetroRes) data);
                // A failed response (non-zero status) leaves stationMetrofirst false, so a later
                // metro response can still draw the map.
                if (stationMetroRes.status == 0) {
                    stationMetrofirst = true;
                    runOnUiThread(() -> {
                        // One inflated view is reused for every station: it is restyled for each
                        // station and turned into a bitmap before the next station changes it.
                        View markerView = View.inflate(this, R.layout.transport_circle_btn, null);
                        TextView btn_station = markerView.findViewById(R.id.station);
                        for (StationMetroRes.Result result : stationMetroRes.results) {
                            for (StationMetroRes.Line line : result.line) {
                                // Each line becomes a polyline joined in the order its stations
                                // are listed.
                                PolylineOptions plo = new PolylineOptions();
                                plo.color(Color.parseColor(line.lineColor));
                                plo.width(lineWidth);
                                for (Station station : line.stations) {
                                    LatLng lng = new LatLng(station.position.lat, station.position.lng);

                                    btn_station.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable(station.stationID, station.name.Zh_tw));
                                    setMarkerTextDisplay(btn_station, station.name.Zh_tw, station.name.En);

                                    // The snippet is the region padded to three digits plus the
                                    // station ID, so region 1 and "BL12" give "001BL12" and
                                    // substring(3) later gives back the ID.
                                    MarkerOptions marker = new MarkerOptions().position(lng)
                                                                              .anchor(0.5f, 0.5f)
                                                                              .title(station.name.Zh_tw + "," + station.address + "," + station.name.En)
                                                                              .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerView)))
                                                                              .snippet(String.format("%03d", result.region) + station.stationID);
                                    mMarkerArray.add(mMap.addMarker(marker));

                                    // branch stations are drawn in drawBranchLine()
                                    if (!station.name.Zh_tw.equals("\u5c0f\u78a7\u6f6d\u7ad9") && !station.name.Zh_tw.equals("\u65b0\u5317\u6295\u7ad9") && !station.name.Zh_tw.equals("\u5317\u5c6f\u7e3d\u7ad9")) {
                                        // Hitting one of these two names draws the points gathered
                                        // so far as their own polyline, and this station becomes
                                        // the first point of a new one with the same colour and
                                        // width, so the two pieces are not joined.
                                        if (station.name.Zh_tw.equals("\u4e09\u91cd\u570b\u5c0f\u7ad9") || station.name.Zh_tw.equals("\u6de1\u6c34\u6f01\u4eba\u78bc\u982d\u7ad9")) {
                                            // start a new segment here
                                            mMap.addPolyline(plo);
                                            plo = new PolylineOptions();
                                            plo.color(Color.parseColor(line.lineColor));
                                            plo.width(lineWidth);
                                        }
                                        plo.add(lng);
                                    }
                                }
                                mMap.addPolyline(plo);
                            }
                        }
                        // The search setups run only after the markers exist, because they read
                        // stationMetroRes and mMarkerArray. Gestures and the loading dialog are
                        // released at the same point.
                        drawBranchLine();
                        routeSearchInit();
                        stationSearchInit();
                        setListen();
                        mMap.getUiSettings().setAllGesturesEnabled(true);
                        DialogManager.getInstance().cancelLoading();
                        // Covers the case where the location arrived before the markers were drawn
                        // and the location callback could not pick a nearest station.
                        if (station_text.getText().equals(getString(R.string.station_select_enter))) {
                            if (myLocation != null) {
                                findNearestMarker(myLocation.getLatitude(), myLocation.getLongitude());
                            }
                        }
                    });
                }
            }
        } else if (data instanceof RouteRecordRes) {
            RouteRecordRes response = (RouteRecordRes) data;
            // Only successful MRT (type 1) route responses are kept.
            if (response.status == 0 && response.type == 1) {
                if (response.mode == 1) {
                    routeSearchHistoryList.clear();
                    Collections.addAll(routeSearchHistoryList, response.results);
                } else {
                    routeSearchLoveList.clear();
                    Collections.addAll(routeSearchLoveList, response.results);
                }
            }
        } else if (data instanceof StationRecordUpdateRes) {
            StationRecordUpdateRes response = (StationRecordUpdateRes) data;
            if (response.status == 0) {
                // After a successful station record update with mode 1 or 2, the nearby list is
                // requested again.
                if (response.mode == 1 || response.mode == 2) {
                    doStationRecord(1, 20);
                }
            }
        } else if (data instanceof StationRecordRes) {
            StationRecordRes response = (StationRecordRes) data;
            if (response.status == 0) {
                if (response.mode == 1) {
                    runOnUiThread(() -> {
                        // limit tells the requests apart: the nearby list asks for 20 stations and
                        // the place search asks for 1.
                        if (response.limit > 1) {   // nearby stations list
                            nearbyStationList = new ArrayList<>();
                            // Results are flattened into one Line per station-and-line pair. The
                            // station's own fields are copied onto each Line so the adapter can
                            // show rows on their own.
                            for (StationRecordRes.Result result : response.results) {
                                for (Line line : result.line) {
                                    line.stationID = result.stationID;
                                    line.name = result.name;
                                    line.address = result.address;
                                    line.position = result.position;
                                    line.region = result.region;
                                    nearbyStationList.add(line);
                                }
                            }

                            // merge entries of the same station on different lines
                            for (int i = 0; i < nearbyStationList.size(); i++) {
                                // j walks down from the end, so removing entry j does not shift
                                // entries still to be checked. For example, two rows with
                                // stationID "BL12" and line colours "#a" and "#b" become one row
                                // whose colours read "#a,#b".
                                for (int j = nearbyStationList.size() - 1; j > i; j--) {
                                    if (nearbyStationList.get(i).stationID.equals(nearbyStationList.get(j).stationID)) {
                                        nearbyStationList.get(i).lineName.Zh_tw += ("," + nearbyStationList.get(j).lineName.Zh_tw);
                                        nearbyStationList.get(i).lineName.En += ("," + nearbyStationList.get(j).lineName.En);
                                        nearbyStationList.get(i).lineColor += ("," + nearbyStationList.get(j).lineColor);
                                        nearbyStationList.remove(j);
                                    }
                                }
                            }

                            // The header is added only on the first call, so repeated responses
                            // keep a single header row.
                            initNearbyStationList();

                        } else if (response.limit == 1) {   // nearest station to the searched place
                            // A station was found: its marker becomes the highlighted nearest one
                            // and the walking estimate from station to place is requested with
                            // camera framing.
                            if (response.results.length > 0) {
                                tv_nearestStation.setVisibility(View.VISIBLE);

                                // The marker is matched by exact coordinates. The previous nearest
                                // marker is reset to the plain icon before the new one is
                                // highlighted.
                                for (Marker marker : mMarkerArray) {
                                    if (marker.getPosition().latitude == response.results[0].position.lat && marker.getPosition().longitude == response.results[0].position.lng) {
                                        if (nearestMarker != null) {
                                            changeMarkerIcon(nearestMarker, false);
                                            nearestMarker = null;
                                        }
                                        nearestMarker = marker;
                                        changeMarkerIcon(nearestMarker, true);
                                        // Routes the coming distance result into the place fields
                                        // and makes a subtitle tap return to this station.
                                        isSearchPlace = true;
                                        isMoveToNearest = true;
                                        if (language.contains("zh")) {
                                            doDistanceGet(response.results[0].name.Zh_tw, nearestMarker.getPosition(), place_marker.getPosition(), true);
                                        } else {
                                            doDistanceGet(response.results[0].name.En, nearestMarker.getPosition(), place_marker.getPosition(), true);
                                        }
                                        break;
                                    }
                                }
                                // Stored for the place dialog, which uses it as the station
                                // position for route endpoints and as the StationMapActivity
                                // target.
                                nearbyLatLng = new LatLng(response.results[0].position.lat, response.results[0].position.lng);

                                if (place_marker != null) {
                                    // Place titles order the fields "address,Zh_tw,En", unlike
                                    // station titles. The snippet is not padded, so region 1 and
                                    // "BL12" give "1,BL12".
                                    place_marker.setTitle(response.results[0].address + "," + response.results[0].name.Zh_tw + "," + response.results[0].name.En);
                                    place_marker.setSnippet(response.results[0].region + "," + response.results[0].stationID);
                                }
                            } else {
                                // No station near the place: the highlight and the place marker's
                                // station data are cleared, so showPlaceDialog falls back to its
                                // no-station layout.
                                if (nearestMarker != null) {
                                    changeMarkerIcon(nearestMarker, false);
                                    nearestMarker = null;
                                }
                                if (place_marker != null) {
                                    place_marker.setTitle(null);
                                    place_marker.setSnippet(null);
                                }
                                station_text.setText(getString(R.string.no_mrt_station_nearby));
                                tv_distance.setText("");
                                ll_distance.setVisibility(View.INVISIBLE);
                                tv_nearestStation.setVisibility(View.INVISIBLE);
                                ll_predict.setVisibility(View.INVISIBLE);
                            }
                            tv_predict.setText("");
                        }
                    });
                } else if (response.mode == 2) { // favorite stations
                    // Rebuilt in full on every favourite response, so stars shown later match the
                    // server list.
                    loveStationList.clear();
                    for (StationRecordRes.Result result : response.results) {

                        // A merged record such as "BL12,R10" adds each ID separately. Single IDs
                        // go through the A1 to A3 mapping used elsewhere.
                        String[] stationIDArray = result.stationID.split(",");
                        if (stationIDArray.length > 1) {
                            loveStationList.addAll(Arrays.asList(stationIDArray));
                        } else {
                            switch (result.stationID) {
                                case "A1":
                                    loveStationList.add("BL12");
                                    break;
                                case "A2":
                                    loveStationList.add("O15");
                                    break;
                                case "A3":
                                    loveStationList.add("Y20");
                                    break;
                                default:
                                    loveStationList.add(result.stationID);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Draws six fixed two-point segments with fixed colours and the shared line width on top of
     * the lines drawn from the data.
     */
    private void drawBranchLine() {
        PolylineOptions plo_BR = new PolylineOptions();
        plo_BR.color(Color.parseColor("#ef9298"));
        plo_BR.width(lineWidth);
        plo_BR.add(new LatLng(25.136933, 121.502530));
        plo_BR.add(new LatLng(25.131841, 121.498633));
        mMap.addPolyline(plo_BR);

        PolylineOptions plo_O = new PolylineOptions();
        plo_O.color(Color.parseColor("#d2de1a"));
        plo_O.width(lineWidth);
        plo_O.add(new LatLng(24.971880, 121.530580));
        plo_O.add(new LatLng(24.975450, 121.542985));
        mMap.addPolyline(plo_O);

        PolylineOptions plo_Y = new PolylineOptions();
        plo_Y.color(Color.parseColor("#f5a818"));
        plo_Y.width(lineWidth);
        plo_Y.add(new LatLng(25.063256, 121.512720));
        plo_Y.add(new LatLng(25.070319, 121.496904));
        mMap.addPolyline(plo_Y);

        PolylineOptions plo_K9 = new PolylineOptions();
        plo_K9.color(Color.parseColor("#7cbd52"));
        plo_K9.width(lineWidth);
        plo_K9.add(new LatLng(22.604625, 120.324651));
        plo_K9.add(new LatLng(22.608500, 120.326100));
        mMap.addPolyline(plo_K9);

        PolylineOptions plo_TCRT = new PolylineOptions();
        plo_TCRT.color(Color.parseColor("#84BD00"));
        plo_TCRT.width(lineWidth);
        plo_TCRT.add(new LatLng(24.18228, 120.70729));
        plo_TCRT.add(new LatLng(24.18913, 120.70864));
        mMap.addPolyline(plo_TCRT);

        PolylineOptions ys = new PolylineOptions();
        ys.color(Color.parseColor("#E5554F"));
        ys.width(lineWidth);
        ys.add(new LatLng(25.191142, 121.426378));
        ys.add(new LatLng(25.190501, 121.431589));
        mMap.addPolyline(ys);
    }

    /**
     * Runs once, from update(), after the metro data is drawn. It fetches the route panel's
     * buttons and attaches all of its handlers.
     */
    private void routeSearchInit() {

        img_changeAddress = findViewById(R.id.img_changeAddress);
        love_btn = findViewById(R.id.love_btn);
        history_btn = findViewById(R.id.history_btn);
        route_search_btn = findViewById(R.id.route_search_btn);

        // The city tabs call changeCity, which also clears both address texts.
        tv_taipeiTaoyuan.setOnClickListener(v -> {
            changeCity(0);
        });
        tv_taichung.setOnClickListener(v -> {
            changeCity(1);
        });
        tv_kaohsiung.setOnClickListener(v -> {
            changeCity(2);
        });

        // swap start and end
        img_changeAddress.setOnClickListener(v -> {
            // Swaps the displayed texts and the Point objects together, so the route search keeps
            // the order shown on screen.
            String originStr = tv_startAddress.getText().toString();
            tv_startAddress.setText(tv_endAddress.getText().toString());
            tv_endAddress.setText(originStr);

            Point originPoint = startPoint;
            startPoint = endPoint;
            endPoint = originPoint;
        });
        img_startStation.setOnClickListener(v -> {
            showStationDialog(true);
        });
        tv_startAddress.setOnClickListener(v -> {
            showStationSearchDialog(true);
        });
        img_endStation.setOnClickListener(v -> {
            showStationDialog(false);
        });
        tv_endAddress.setOnClickListener(v -> {
            showStationSearchDialog(false);
        });

        // Saved routes need a login. An empty list shows a message instead of an empty dialog.
        love_btn.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else if (routeSearchLoveList.size() == 0) {
                DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
            } else {
                showLoveDialog();
            }
        });

        history_btn.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else if (routeSearchHistoryList.size() == 0) {
                DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
            } else {
                showHistoryDialog();
            }
        });

        // Checks only the displayed texts: both must be filled and must differ before the route
        // search screen opens.
        route_search_btn.setOnClickListener(v -> {
            if (tv_startAddress.getText().toString().length() == 0 || tv_endAddress.getText().toString().length() == 0) {
                Toast.makeText(this, getString(R.string.station_select_enter), Toast.LENGTH_LONG).show();
            } else if (tv_startAddress.getText().toString().equals(tv_endAddress.getText().toString())) {
                Toast.makeText(this, getString(R.string.station_repeat), Toast.LENGTH_LONG).show();
            } else {
                changeToTransportRouteSearchFragment();
            }
        });
        // Falls back to the last location DataManager holds when no fix has reached this activity
        // yet.
        if (myLocation == null && DataManager.getInstance().getLocation() != null) {
            myLocation = DataManager.getInstance().getLocation();
        }
        // Preselects the city nearest the user. Without any location, choice stays at its starting
        // value 0.
        if (myLocation != null) {
            changeCity(calcCountyDistance());
        }
    }

    private void changeCity(int choice) {
        // Picking the current city again returns at once, so the address texts are not cleared.
        if (this.choice == choice) return;
        this.choice = choice;

        // All three tabs are greyed and both addresses cleared before the chosen tab is
        // highlighted. A value outside 0 to 2 leaves every tab grey.
        tv_taipeiTaoyuan.setBackgroundResource(R.drawable.rectangle_gray_with_stroke);
        tv_taichung.setBackgroundResource(R.drawable.rectangle_gray_with_stroke);
        tv_kaohsiung.setBackgroundResource(R.drawable.rectangle_gray_with_stroke);
        tv_taipeiTaoyuan.setTextColor(Color.parseColor("#C0C0C0"));
        tv_taichung.setTextColor(Color.parseColor("#C0C0C0"));
        tv_kaohsiung.setTextColor(Color.parseColor("#C0C0C0"));

        tv_startAddress.setText("");
        tv_endAddress.setText("");
        switch (choice) {
            case 0:
                tv_taipeiTaoyuan.setBackgroundResource(R.drawable.rectangle_white_with_stroke3);
                tv_taipeiTaoyuan.setTextColor(Color.BLACK);
                img_startStation.setImageResource(R.drawable.ic_mrt_taipei);
                img_endStation.setImageResource(R.drawable.ic_mrt_taipei);
                break;
            case 1:
                tv_taichung.setBackgroundResource(R.drawable.rectangle_white_with_stroke3);
                tv_taichung.setTextColor(Color.BLACK);
                img_startStation.setImageResource(R.drawable.ic_mrt_taichung);
                img_endStation.setImageResource(R.drawable.ic_mrt_taichung);
                break;
            case 2:
                tv_kaohsiung.setBackgroundResource(R.drawable.rectangle_white_with_stroke3);
                tv_kaohsiung.setTextColor(Color.BLACK);
                img_startStation.setImageResource(R.drawable.ic_mrt_kaohsiung);
                img_endStation.setImageResource(R.drawable.ic_mrt_kaohsiung);
                break;
        }
    }

    /**
     * Returns the city index whose reference point is nearest the user; it needs myLocation to be
     * set.
     */
    private Integer calcCountyDistance() { // 0: Taipei/Taoyuan, 1: Taichung, 2: Kaohsiung
        Integer choice = 1;
        float[] resultTPECenter = new float[1];
        float[] resultKHHCenter = new float[1];
        float[] resultTXGCenter = new float[1];

        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), 25.033976, 121.5623502, resultTPECenter);
        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), 22.6903071, 120.3094478, resultKHHCenter);
        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), 24.16730548640419, 120.6460346371137, resultTXGCenter);

        // Example: distances of 300 km, 10 km and 180 km to the TPE, KHH and TXG points give 2. If
        // TPE is not farther than KHH and not farther than TXG, the result is 0; any other case
        // keeps 1.
        if (resultTPECenter[0] > resultKHHCenter[0]) {
            if (resultKHHCenter[0] <= resultTXGCenter[0]) {
                choice = 2;
            }
        } else if (resultTPECenter[0] <= resultTXGCenter[0]) {
            choice = 0;
        }
        return choice;
    }

    private void showStationSearchDialog(boolean isStart) {
        AlertDialog stationSearchDialog = DialogManager.getInstance().createDialog(this);

        // Clearing these window flags lets the EditText inside the dialog take focus and bring up
        // the soft keyboard.
        stationSearchDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        stationSearchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(this, R.layout.dialog_transport_station_search, null);
        stationSearchDialog.setContentView(view);

        ConstraintLayout cl_background = view.findViewById(R.id.cl_background);
        EditText ed_station = view.findViewById(R.id.ed_station);
        ImageView img_delete = view.findViewById(R.id.img_delete);
        ListView lv_station = view.findViewById(R.id.lv_station);

        cl_background.setOnClickListener(v -> {
            stationSearchDialog.cancel();
        });


        // Each dialog gets its own list, which starts with the default stations of the current
        // city.
        ArrayList<Station> stationList = new ArrayList<>();
        setDefaultStationList(stationList);

        TransportMRTStationSearchAdapter transportMRTStationSearchAdapter = new TransportMRTStationSearchAdapter(this, stationList);
        lv_station.setAdapter(transportMRTStationSearchAdapter);

        ed_station.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                stationList.clear();
                if (s.length() == 0) {
                    img_delete.setVisibility(View.GONE);
                    setDefaultStationList(stationList);

                } else {
                    img_delete.setVisibility(View.VISIBLE);
                    String filterString = filterString(s.toString());
                    // A station matches when its normalised Chinese name or address contains the
                    // normalised query, its English name contains the query ignoring case, or its
                    // line name contains the query. It is kept only if its region belongs to the
                    // current city.
                    for (Station station : stationSearchList) {
                        if (filterString(station.name.Zh_tw).contains(filterString) || station.name.En.toLowerCase().contains(s.toString().toLowerCase()) || filterString(station.address).contains(filterString) || station.lineName.Zh_tw.contains(filterString)) {
                            if (choice == 0 && (station.region == 1 || station.region == 3 || station.region == 101)) {
                                stationList.add(station);
                            } else if (choice == 2 && (station.region == 6 || station.region == 24)) {
                                stationList.add(station);
                            } else if (choice == 1 && station.region == 4) {
                                stationList.add(station);
                            }
                        }
                    }
                    // name matches first, then address matches
                    Collections.sort(stationList, new MRTMapActivityStationNameComparator(MRTMapActivity.this, filterString));

                    // An empty search shows one blank Station. Its name is null, which makes the
                    // item click below return at once.
                    if (stationList.size() == 0) {
                        stationList.add(new Station());
                    }
                }
                transportMRTStationSearchAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ed_station.setOnEditorActionListener((v, actionId, event) -> {
            ed_station.clearFocus();
            // Returning false lets the editor action's default handling continue after the focus
            // is cleared.
            return false;
        });

        img_delete.setOnClickListener(v -> {
            ed_station.setText("");
        });

        lv_station.setOnItemClickListener((parent, view1, position, id) -> {
            if (stationList.get(position).name == null) return;

            stationSearchDialog.cancel();
            // A station from another city switches the city first. changeCity clears both texts,
            // so the other endpoint's text is emptied while its Point object stays.
            if (choice == 0) {
                if (stationList.get(position).region == 6 || stationList.get(position).region == 24) {
                    changeCity(2);
                } else if (stationList.get(position).region == 4)
                {
                    changeCity(1);
                }
            } else if (choice == 2) {
                if (stationList.get(position).region == 1 || stationList.get(position).region == 3 || stationList.get(position).region == 101) {
                    changeCity(0);
                } else if (stationList.get(position).region == 4)
                {
                    changeCity(1);
                }
            } else if (choice == 1) {
                if (stationList.get(position).region == 1 || stationList.get(position).region == 3 || stationList.get(position).region == 101) {
                    changeCity(0);
                } else if (stationList.get(position).region == 6 || stationList.get(position).region == 24) {
                    changeCity(2);
                }
            }
            // The text shows the name in the current language; the Point always stores both names
            // and the station's coordinates.
            if (isStart) {
                tv_startAddress.setText(language.contains("zh") ? stationList.get(position).name.Zh_tw : stationList.get(position).name.En);
                startPoint = new Point();
                startPoint.address = stationList.get(position).name.Zh_tw;
                startPoint.address_En = stationList.get(position).name.En;
                startPoint.lat = stationList.get(position).position.lat;
                startPoint.lng = stationList.get(position).position.lng;


            } else {
                tv_endAddress.setText(language.contains("zh") ? stationList.get(position).name.Zh_tw : stationList.get(position).name.En);
                endPoint = new Point();
                endPoint.address = stationList.get(position).name.Zh_tw;
                endPoint.address_En = stationList.get(position).name.En;
                endPoint.lat = stationList.get(position).position.lat;
                endPoint.lng = stationList.get(position).position.lng;
            }
            // Points station_marker at the chosen station so the subtitle tap and distance display
            // follow it.
            findSelectedStation(stationList.get(position).name.Zh_tw);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            stationLatLng = new LatLng(stationList.get(position).position.lat, stationList.get(position).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            if (language.contains("zh")) {
                doDistanceGet(stationList.get(position).name.Zh_tw, stationLatLng);
            } else {
                doDistanceGet(stationList.get(position).name.En, stationLatLng);
            }
        });
    }

    /**
     * Takes at most the first 20 stations of the current city in stationSearchList order, which is
     * nearest first once calcStationDistance has sorted it.
     */
    private void setDefaultStationList(ArrayList<Station> stationList) {
        if (choice == 0) {
            int i = 0;
            while (stationList.size() < 20 && i < stationSearchList.size()) {
                if (stationSearchList.get(i).region == 1 || stationSearchList.get(i).region == 3 || stationSearchList.get(i).region == 101) {
                    stationList.add(stationSearchList.get(i));
                }
                i++;
            }
        } else if (choice == 2) {
            int i = 0;
            while (stationList.size() < 20 && i < stationSearchList.size()) {
                if (stationSearchList.get(i).region == 6 || stationSearchList.get(i).region == 24) {
                    stationList.add(stationSearchList.get(i));
                }
                i++;
            }
        } else if (choice == 1) {
            int i = 0;
            while (stationList.size() < 20 && i < stationSearchList.size()) {
                if (stationSearchList.get(i).region == 4) {
                    stationList.add(stationSearchList.get(i));
                }
                i++;
            }
        }
    }

    /**
     * Replaces every occurrence of one Unicode-escaped character with another, so queries and
     * names written with either form compare equal.
     */
    String filterString(String origin) {
        return origin.replace("\u81fa", "\u53f0");
    }

    private void showLoveDialog() {
        Dialog showLoveDialog = new Dialog(this, R.style.mydialogstyle);
        View view = View.inflate(this, R.layout.order_post_history_dialog, null);

        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.favorite_route));
        // The view is added, the dialog shown, and the same view set as content again once the
        // dialog is showing.
        showLoveDialog.addContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showLoveDialog.show();
        showLoveDialog.setContentView(view);

        transportRouteRecordLoveAdapter = new TransportRouteRecordAdapter(this, routeSearchLoveList);
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(transportRouteRecordLoveAdapter);
        // The delete listener is set through a static method of the adapter class, not through
        // this adapter instance.
        TransportRouteRecordAdapter.setAdaperListener(index -> {
            DialogManager.getInstance().showMessage(this, getString(R.string.delete_msg), true)
                         .setOnClickListener(v -> {
                             // After confirmation, a mode 4 request deletes the favourite on the
                             // server, the row is removed locally, and the dialog closes when none
                             // remain.
                             doRouteRecordUpdate(4, routeSearchLoveList.get(index).region, routeSearchLoveList.get(index).startPoint, routeSearchLoveList.get(index).endPoint);
                             routeSearchLoveList.remove(index);
                             transportRouteRecordLoveAdapter.notifyDataSetChanged();
                             DialogManager.getInstance().cancelDialog();
                             if (routeSearchLoveList.size() <= 0) {
                                 showLoveDialog.cancel();
                             }
                         });
        });

        // Applies only the first record marked checked; with none checked, the dialog just closes.
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            for (RouteRecordRes.Result result : routeSearchLoveList) {
                if (result.check) {
                    region = result.region;

                    // The record's region selects the city tab: 6 or 24 gives 2, 4 gives 1, and
                    // anything else gives 0.
                    if (region == 6 || region == 24) {
                        changeCity(2);
                    } else if (region == 4) {
                        changeCity(1);
                    } else {
                        changeCity(0);
                    }

                    // Chinese addresses are shown for zh. Otherwise the English address is shown,
                    // falling back to the Chinese one when it is missing or empty.
                    if (language.contains("zh")) {
                        tv_startAddress.setText(result.startPoint.address);
                    } else if (result.startPoint.address_En != null && result.startPoint.address_En.length() > 0) {
                        tv_startAddress.setText(result.startPoint.address_En);
                    } else {
                        tv_startAddress.setText(result.startPoint.address);
                    }
                    startPoint = new Point();
                    startPoint.address = result.startPoint.address;
                    startPoint.address_En = result.startPoint.address_En;
                    startPoint.lat = result.startPoint.lat;
                    startPoint.lng = result.startPoint.lng;

                    if (language.contains("zh")) {
                        tv_endAddress.setText(result.endPoint.address);
                    } else if (result.endPoint.address_En != null && result.endPoint.address_En.length() > 0) {
                        tv_endAddress.setText(result.endPoint.address_En);
                    } else {
                        tv_endAddress.setText(result.endPoint.address);
                    }
                    endPoint = new Point();
                    endPoint.address = result.endPoint.address;
                    endPoint.address_En = result.endPoint.address_En;
                    endPoint.lat = result.endPoint.lat;
                    endPoint.lng = result.endPoint.lng;

                    break;
                }
            }
            showLoveDialog.cancel();
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            showLoveDialog.cancel();
        });
    }

    /**
     * Works like the favourites dialog, except that a delete needs no confirmation and sends mode
     * 2.
     */
    private void showHistoryDialog() {
        Dialog showHistoryDialog = new Dialog(this, R.style.mydialogstyle);
        View view = View.inflate(this, R.layout.order_post_history_dialog, null);

        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.historical_record));

        showHistoryDialog.addContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showHistoryDialog.show();
        showHistoryDialog.setContentView(view);
        transportRouteRecordHistoryAdapter = new TransportRouteRecordAdapter(this, routeSearchHistoryList);
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(transportRouteRecordHistoryAdapter);
        TransportRouteRecordAdapter.setAdaperListener(index -> {

            doRouteRecordUpdate(2, routeSearchHistoryList.get(index).region, routeSearchHistoryList.get(index).startPoint, routeSearchHistoryList.get(index).endPoint);
            routeSearchHistoryList.remove(index);
            transportRouteRecordHistoryAdapter.notifyDataSetChanged();
            if (routeSearchHistoryList.size() <= 0) {
                showHistoryDialog.cancel();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            for (RouteRecordRes.Result result : routeSearchHistoryList) {
                if (result.check) {
                    region = result.region;

                    if (region == 6 || region == 24) {
                        changeCity(2);
                    } else if (region == 4) {
                        changeCity(1);
                    } else {
                        changeCity(0);
                    }

                    if (language.contains("zh")) {
                        tv_startAddress.setText(result.startPoint.address);
                    } else if (result.startPoint.address_En != null && result.startPoint.address_En.length() > 0) {
                        tv_startAddress.setText(result.startPoint.address_En);
                    } else {
                        tv_startAddress.setText(result.startPoint.address);
                    }
                    startPoint = new Point();
                    startPoint.address = result.startPoint.address;
                    startPoint.address_En = result.startPoint.address_En;
                    startPoint.lat = result.startPoint.lat;
                    startPoint.lng = result.startPoint.lng;

                    if (language.contains("zh")) {
                        tv_endAddress.setText(result.endPoint.address);
                    } else if (result.endPoint.address_En != null && result.endPoint.address_En.length() > 0) {
                        tv_endAddress.setText(result.endPoint.address_En);
                    } else {
                        tv_endAddress.setText(result.endPoint.address);
                    }
                    endPoint = new Point();
                    endPoint.address = result.endPoint.address;
                    endPoint.address_En = result.endPoint.address_En;
                    endPoint.lat = result.endPoint.lat;
                    endPoint.lng = result.endPoint.lng;
                    break;
                }
            }
            showHistoryDialog.cancel();
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            showHistoryDialog.cancel();
        });
    }

    private void showStationDialog(boolean isStart) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        View view = View.inflate(this, R.layout.dialog_transport_station, null);
        dialog.setContentView(view);

        ListView line_list = view.findViewById(R.id.line_list);
        ListView station_list = view.findViewById(R.id.station_list);

        // Fresh lists on each open. The station column starts with every station of the current
        // city's regions, and the line column lists their lines in response order.
        transportMRTRouteSearchList = new ArrayList<>();
        transportMRTRouteSearchStationList = new ArrayList<>();

        if (choice == 0) {
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 1 || result.region == 3 || result.region == 101) {
                    Collections.addAll(transportMRTRouteSearchList, result.line);
                }
            }
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 1 || result.region == 3 || result.region == 101) {
                    for (StationMetroRes.Line line : result.line) {
                        Collections.addAll(transportMRTRouteSearchStationList, line.stations);

                    }
                }
            }
        } else if (choice == 1) {
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 4) {
                    Collections.addAll(transportMRTRouteSearchList, result.line);
                }
            }
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 4) {
                    for (StationMetroRes.Line line : result.line) {
                        Collections.addAll(transportMRTRouteSearchStationList, line.stations);

                    }

                }
            }
        } else {
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 6 || result.region == 24) {
                    Collections.addAll(transportMRTRouteSearchList, result.line);
                }
            }
            for (StationMetroRes.Result result : stationMetroRes.results) {
                if (result.region == 6 || result.region == 24) {
                    for (StationMetroRes.Line line : result.line) {
                        Collections.addAll(transportMRTRouteSearchStationList, line.stations);

                    }
                }
            }
        }
        transportMRTRouteSearchAdapter = new TransportMRTRouteSearchAdapter(this, transportMRTRouteSearchList);
        line_list.setAdapter(transportMRTRouteSearchAdapter);

        transportMRTRouteSearchStationAdapter = new TransportMRTRouteSearchStationAdapter(this, transportMRTRouteSearchStationList);

        transportMRTRouteSearchAdapter.notifyDataSetChanged();
        station_list.setAdapter(transportMRTRouteSearchStationAdapter);

        // Line positions map to regions by response order. For city 0, positions 0 to 5 are the
        // lines of region 1, 6 is region 3 and 7 is region 101; for city 2, positions 0 and 1 are
        // region 6 and 2 is region 24.
        line_list.setOnItemClickListener((parent, view1, position, id) -> {
            transportMRTRouteSearchStationAdapter.clear();
            if (choice == 0) {
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        addTransportMRTRouteSearchStationList(stationMetroRes, position, 1);
                        break;
                    case 6:
                        addTransportMRTRouteSearchStationList(stationMetroRes, position, 3);
                        break;
                    case 7:
                        addTransportMRTRouteSearchStationList(stationMetroRes, position, 101);
                        break;
                }
            } else if (choice == 1) {
                if (position == 0) {
                    addTransportMRTRouteSearchStationList(stationMetroRes, position, 4);
                }
            } else {
                if (position == 0 || position == 1) {
                    addTransportMRTRouteSearchStationList(stationMetroRes, position, 6);
                } else if (position == 2) {
                    addTransportMRTRouteSearchStationList(stationMetroRes, position, 24);
                }
            }
            // Scrolls the station column back to the top after its contents change.
            station_list.setSelection(0);
        });

        station_list.setOnItemClickListener((parent, view12, position, id) -> {
            dialog.cancel();
            if (isStart) {
                startPoint = new Point();
                // The region comes from the first entry of the station list rather than the tapped
                // row, and only a start pick sets it.
                region = transportMRTRouteSearchStationList.get(0).region;
                startPoint.address = transportMRTRouteSearchStationList.get(position).name.Zh_tw;
                startPoint.address_En = transportMRTRouteSearchStationList.get(position).name.En;
                startPoint.lat = transportMRTRouteSearchStationList.get(position).position.lat;
                startPoint.lng = transportMRTRouteSearchStationList.get(position).position.lng;

                tv_startAddress.setText(language.contains("zh") ? transportMRTRouteSearchStationList.get(position).name.Zh_tw : transportMRTRouteSearchStationList.get(position).name.En);


            } else {
                endPoint = new Point();
                endPoint.address = transportMRTRouteSearchStationList.get(position).name.Zh_tw;
                endPoint.address_En = transportMRTRouteSearchStationList.get(position).name.En;
                endPoint.lat = transportMRTRouteSearchStationList.get(position).position.lat;
                endPoint.lng = transportMRTRouteSearchStationList.get(position).position.lng;

                tv_endAddress.setText(language.contains("zh") ? transportMRTRouteSearchStationList.get(position).name.Zh_tw : transportMRTRouteSearchStationList.get(position).name.En);

            }
            // The remaining steps run for both start and end picks: select the marker, centre on
            // it and estimate the walk.
            findSelectedStation(transportMRTRouteSearchStationList.get(position).name.Zh_tw);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            stationLatLng = new LatLng(transportMRTRouteSearchStationList.get(position).position.lat, transportMRTRouteSearchStationList.get(position).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            if (language.contains("zh")) {
                doDistanceGet(transportMRTRouteSearchStationList.get(position).name.Zh_tw, stationLatLng);
            } else {
                doDistanceGet(transportMRTRouteSearchStationList.get(position).name.En, stationLatLng);
            }
        });
    }

    private void addTransportMRTRouteSearchStationList(StationMetroRes response, Integer item, Integer region) {
        for (int i = 0; i < response.results.length; i++) {
            if (response.results[i].region == region) {
                if (response.results[i].region == 1) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[item].stations);
                } else if (response.results[i].region == 3) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[0].stations);
                } else if (response.results[i].region == 101) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[0].stations);
                } else if (response.results[i].region == 4) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[item].stations);
                } else if (response.results[i].region == 6) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[item].stations);
                } else if (response.results[i].region == 24) {
                    Collections.addAll(transportMRTRouteSearchStationList, response.results[i].line[0].stations);
                }
                break;
            }
        }
    }

    /**
     * Compares the Chinese name before the first comma of each title. The scan does not stop, so
     * if several markers share the name, the last one wins.
     */
    private void findSelectedStation(String name) {
        for (Marker marker : mMarkerArray) {
            if (marker.getTitle().split(",")[0].equals(name)) {
                station_marker = marker;
            }
        }
    }

    /**
     * Tags each Station with its region and line data in place, so the objects inside
     * stationMetroRes carry these fields too.
     */
    private void stationSearchInit() {
        stationSearchList = new ArrayList<>();
        for (StationMetroRes.Result result : stationMetroRes.results) {
            for (StationMetroRes.Line line : result.line) {
                for (Station station : line.stations) {
                    station.region = result.region;
                    station.lineID = line.lineID;
                    station.lineName = new NameType();
                    station.lineName.Zh_tw = line.lineName.Zh_tw;
                    station.lineName.En = line.lineName.En;
                    station.lineColor = line.lineColor;

                    stationSearchList.add(station);
                }
            }
        }

        // merge stations that share a name into one entry
        for (int i = 0; i < stationSearchList.size(); i++) {
            for (int j = stationSearchList.size() - 1; j > i; j--) {
                // Stations sharing a Chinese name merge into the first entry, with each ID and
                // line field comma-joined; for example, "BL12" and "R10" become "BL12,R10". One
                // Unicode-escaped name is never merged.
                if (stationSearchList.get(i).name.Zh_tw.equals(stationSearchList.get(j).name.Zh_tw) && !stationSearchList.get(i).name.Zh_tw.equals("\u5e02\u653f\u5e9c\u7ad9")) {
                    stationSearchList.get(i).stationID += ("," + stationSearchList.get(j).stationID);
                    stationSearchList.get(i).lineID += ("," + stationSearchList.get(j).lineID);
                    stationSearchList.get(i).lineName.Zh_tw += ("," + stationSearchList.get(j).lineName.Zh_tw);
                    stationSearchList.get(i).lineName.En += ("," + stationSearchList.get(j).lineName.En);
                    stationSearchList.get(i).lineColor += ("," + stationSearchList.get(j).lineColor);
                    stationSearchList.remove(j);
                }
            }
        }

        // Computes distances now if a fix already exists; otherwise the location callback does it
        // later.
        calcStationDistance();

        ed_placeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box shows the nearby list and hides the place results; any text does
                // the reverse.
                if (ed_placeSearch.length() == 0) {
                    img_delete.setVisibility(View.GONE);
                    lv_nearbyStation.setSelection(0);
                    lv_nearbyStation.setVisibility(View.VISIBLE);
                    lv_placeSearch.setVisibility(View.GONE);
                } else {
                    img_delete.setVisibility(View.VISIBLE);
                    lv_placeSearch.setSelection(0);
                    lv_nearbyStation.setVisibility(View.GONE);
                    lv_placeSearch.setVisibility(View.VISIBLE);
                    // Every change to the text sends a new autocomplete request.
                    doPlacesGet(ed_placeSearch.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        img_delete.setOnClickListener(v -> {
            ed_placeSearch.setText("");
        });
    }

    private void calcStationDistance() {
        if (myLocation != null) {
            for (Station station : stationSearchList) {
                float results[] = new float[1];
                // Stores the straight-line distance in meters on each station, then sorts the list
                // with the distance comparator.
                Location.distanceBetween(station.position.lat, station.position.lng, myLocation.getLatitude(), myLocation.getLongitude(), results);
                station.distance = results[0];
            }
            Collections.sort(stationSearchList, MRTMapActivityStationDistanceComparator.INSTANCE);
        }
    }

    private void initNearbyStationList() {
        if (lv_nearbyStation.getHeaderViewsCount() == 0) {
            StationSearchHeader stationSearchHeader = new StationSearchHeader(this);
            lv_nearbyStation.addHeaderView(stationSearchHeader);
            stationSearchHeader.tv_title.setText(getString(R.string.nearby_mrt_stations));
        }

        nearbyStationAdapter = new TransportMRTNearbyStationAdapter(this, nearbyStationList);
        lv_nearbyStation.setAdapter(nearbyStationAdapter);
        lv_nearbyStation.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header row, so it is ignored before the index is shifted down.
            if (position == 0) return;
            ll_stationSearch.setVisibility(View.GONE);
            hideKeyboard(ed_placeSearch);
            // skip the header row
            position--;
            stationLatLng = new LatLng(nearbyStationList.get(position).position.lat, nearbyStationList.get(position).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            if (language.contains("zh")) {
                doDistanceGet(nearbyStationList.get(position).name.Zh_tw, stationLatLng);
            } else {
                doDistanceGet(nearbyStationList.get(position).name.En, stationLatLng);
            }


            // Finds the marker by comparing the full "Zh_tw,address,En" title and opens its
            // dialog.
            for (Marker marker : mMarkerArray) {
                if (marker.getTitle().equals(nearbyStationList.get(position).name.Zh_tw + "," + nearbyStationList.get(position).address + "," + nearbyStationList.get(position).name.En)) {
                    station_marker = marker;
                    showMarkerDialog(marker);
                    break;
                }
            }
        });
    }

    private void setListen() {
        ll_location.setOnClickListener(v -> {
            // The button works only when the network location provider is on; otherwise
            // DialogManager asks the user to enable location.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (myLocation != null) {
                    if (place_marker != null) {
                        // Returning to the user's position removes the searched place and its
                        // highlighted station before the nearest one is searched again.
                        place_marker.remove();
                        place_marker = null;
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15));

                    if (nearestMarker != null) {
                        changeMarkerIcon(nearestMarker, false);
                        nearestMarker = null;
                    }
                    findNearestMarker(myLocation.getLatitude(), myLocation.getLongitude());
                } else {
                    Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogManager.getInstance().askLocation(this);
            }
        });

        subtitle_layout.setOnClickListener(v -> {
            // A subtitle tap closes the open panel and keyboard, then centres on the place's
            // nearest station after a place search, or on the selected station otherwise.
            if (station_marker != null) {
                if (cl_routeSearch.getVisibility() == View.VISIBLE) {
                    cl_routeSearch.setVisibility(View.GONE);
                } else if (ll_stationSearch.getVisibility() == View.VISIBLE) {
                    ll_stationSearch.setVisibility(View.GONE);
                }
                hideKeyboard();
                if (isMoveToNearest && nearestMarker != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nearestMarker.getPosition(), 15));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(station_marker.getPosition(), 15));
                }
            }
        });

        route_search.setOnClickListener(v -> {
            if (cl_routeSearch.getVisibility() == View.GONE) {
                ll_stationSearch.setVisibility(View.GONE);
                cl_routeSearch.setVisibility(View.VISIBLE);
            } else {
                cl_routeSearch.setVisibility(View.GONE);
            }
        });

        // Opening station search closes route search, focuses the box and shows the keyboard; a
        // second tap hides it.
        station_search.setOnClickListener(v -> {
            if (ll_stationSearch.getVisibility() == View.GONE) {
                cl_routeSearch.setVisibility(View.GONE);
                ll_stationSearch.setVisibility(View.VISIBLE);
                ed_placeSearch.requestFocus();
                showKeyboard(ed_placeSearch);
            } else {
                ll_stationSearch.setVisibility(View.GONE);
            }
        });
        // consume clicks so they don't reach the map
        cl_routeSearch.setOnClickListener(v -> {
        });
        ll_stationSearchBar.setOnClickListener(v -> {
        });
    }

    /**
     * Clears station_marker and scans every marker for the smallest straight-line distance. If no
     * markers exist yet, it shows the no-station state.
     */
    private void findNearestMarker(double Lat, double Lng) {
        station_marker = null;
        float distance = 0;
        float results[] = new float[1];

        for (Marker marker : mMarkerArray) {
            Location.distanceBetween(Lat, Lng, marker.getPosition().latitude, marker.getPosition().longitude, results);
            // A distance of 0 means nothing has been found yet. For example, distances of 900 m,
            // then 400 m, then 700 m leave the 400 m marker.
            if (distance == 0 || distance > results[0]) {
                distance = results[0];

                station_marker = marker;
            }
        }

        nearestMarker = station_marker;
        if (nearestMarker != null) {
            changeMarkerIcon(nearestMarker, true);
        }

        if (station_marker == null) {
            station_text.setText(getString(R.string.no_mrt_station_nearby));
            tv_distance.setText("");
            ll_distance.setVisibility(View.INVISIBLE);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            ll_predict.setVisibility(View.INVISIBLE);
        } else {
            tv_nearestStation.setVisibility(View.VISIBLE);
            if (language.contains("zh")) {
                // For zh, the name is the text before the first comma of the title; otherwise it
                // is the text after the last comma.
                doDistanceGet(station_marker.getTitle().substring(0, station_marker.getTitle().indexOf(",")), station_marker.getPosition(), new LatLng(Lat, Lng), false);
            } else {
                doDistanceGet(station_marker.getTitle().substring(station_marker.getTitle().lastIndexOf(",") + 1), station_marker.getPosition(), new LatLng(Lat, Lng), false);
            }
        }
    }

    private void changeMarkerIcon(Marker marker, boolean isNearest) {

        // Rebuilds the icon from the title's Chinese and English parts and from the station ID
        // after the three-digit region prefix of the snippet.
        String[] titles = marker.getTitle().split(",");
        View markerView = View.inflate(this, R.layout.transport_circle_btn, null);
        TextView station = markerView.findViewById(R.id.station);
        TextView tv_nearest = markerView.findViewById(R.id.tv_nearest);
        tv_nearest.setVisibility(isNearest ? View.VISIBLE : View.GONE);
        station.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable(marker.getSnippet().substring(3), titles[0]));
        setMarkerTextDisplay(station, titles[0], titles[2]);

        // The nearest style shows the extra label and moves the anchor to 0.65 of the height.
        marker.setAnchor(0.5f, isNearest ? 0.65f : 0.5f);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markerView)));
    }

    private void setMarkerTextDisplay(TextView station, String Zh_tw, String En) {
        // Padding is 8 dp in pixels; for example, density 3 gives 24 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 8);
        if (language.contains("zh")) {
            station.setText(Zh_tw);
        } else {
            station.setPadding(padding, 0, padding, 0);
            // English names containing a space use 10 dip text and single words use 12 dip;
            // Chinese names keep the layout's size and padding.
            if (En.contains(" ")) {
                station.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            } else {
                station.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            station.setText(En);
        }
    }

    @Override
    public void onDestroy() {
        // the map may never have been ready
        if (mMap != null) {
            // Turns off the my-location layer and removes markers and polylines before the
            // activity goes.
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }

        // Dismisses any station or place dialog that may still be showing.
        if (markerDialog != null) {
            markerDialog.dismiss();
        }
        if (placeDialog != null) {
            placeDialog.dismiss();
        }
        // Stops the location updates started in onCreate.
        LocationGetManager.getInstance().stopMyLocationGet();
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Station markers show their dialog. A new walking estimate is requested only when the
        // tapped marker differs from station_marker.
        if (mMarkerArray.contains(marker)) {
            isMoveToNearest = false;
            closeWindows();
            stationLatLng = marker.getPosition();
            tv_nearestStation.setVisibility(View.INVISIBLE);
            // The dialog opens before station_marker changes, so the same station shows the stored
            // texts and a new one shows estimating until doDistanceGet fills it.
            showMarkerDialog(marker);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));

            if (station_marker == null || !station_marker.getId().equals(marker.getId())) {
                if (language.contains("zh")) {
                    doDistanceGet(marker.getTitle().substring(0, marker.getTitle().indexOf(",")), marker.getPosition());
                } else {
                    doDistanceGet(marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1), marker.getPosition());
                }
                station_marker = marker;
            }
        } else if (place_marker.equals(marker)) {
            // Tapping the place marker selects it and opens the place dialog.
            station_marker = marker;
            showPlaceDialog(marker);
        }
        // Returning true consumes the tap, so the map does not run its default marker handling.
        return true;
    }

    private void showMarkerDialog(Marker marker) {
        // Each call replaces the stored dialog, so doDistanceGet updates the newest one.
        markerDialog = new AlertDialog.Builder(this).create();
        markerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        markerDialog.show();

        View view = View.inflate(this, R.layout.dialog_transport_marker, null);
        markerDialog.setContentView(view);

        ImageView imageView = view.findViewById(R.id.img_star);
        ConstraintLayout cl_stationInfo = view.findViewById(R.id.cl_stationInfo);
        TextView stationInfo = view.findViewById(R.id.tv_station);
        TextView addressInfo = view.findViewById(R.id.tv_address);
        tv_information = view.findViewById(R.id.tv_information);
        TextView originStation = view.findViewById(R.id.tv_originStation);
        TextView destinationStation = view.findViewById(R.id.tv_destinationStation);
        TextView go = view.findViewById(R.id.tv_go);

        // The title is split on its first and last commas: Chinese name, address, English name.
        stationInfo.setText(language.contains("zh") ? marker.getTitle().substring(0, marker.getTitle().indexOf(",")) : marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1));
        addressInfo.setText(marker.getTitle().substring(marker.getTitle().indexOf(",") + 1, marker.getTitle().lastIndexOf(",")));
        if (station_marker != null && station_marker.getId().equals(marker.getId())) {
            String distance = getString(R.string.str_distance_estimate_time, tv_distance.getText().toString(), tv_predict.getText().toString());
            tv_information.setText(changeTextColor(distance, true));
        } else {
            String distance = getString(R.string.str_distance_estimate_time, getString(R.string.estimating), getString(R.string.estimating));
            tv_information.setText(changeTextColor(distance, true));
        }

        isLove = false;
        // The star is filled when the marker's ID, after the A1 to A3 mapping, is in
        // loveStationList.
        for (int i = 0; i < loveStationList.size(); i++) {
            String stationID;
            switch (marker.getSnippet().substring(3)) {
                case "A1":
                    stationID = "BL12";
                    break;
                case "A2":
                    stationID = "O15";
                    break;
                case "A3":
                    stationID = "Y20";
                    break;
                default:
                    stationID = marker.getSnippet().substring(3);
                    break;
            }
            if (loveStationList.get(i).equals(stationID)) {
                isLove = true;
                imageView.setImageResource(R.drawable.transport_star_icon);
                break;
            }
        }
        imageView.setOnClickListener(v -> {

            // The local list changes right away. The request carries the raw ID and region, and
            // doStationRecordUpdate applies the same ID and region mapping.
            isLove = !isLove;

            if (isLove) {
                imageView.setImageResource(R.drawable.transport_star_icon);
                String stationID;
                switch (marker.getSnippet().substring(3)) {
                    case "A1":
                        stationID = "BL12";
                        break;
                    case "A2":
                        stationID = "O15";
                        break;
                    case "A3":
                        stationID = "Y20";
                        break;
                    default:
                        stationID = marker.getSnippet().substring(3);
                        break;
                }
                loveStationList.add(stationID);

                // The first three snippet characters give the region, so "001BL12" gives 1.
                doStationRecordUpdate(3, Integer.parseInt(marker.getSnippet().substring(0, 3)), marker.getSnippet().substring(3));

            } else {
                imageView.setImageResource(R.drawable.transport_star_icon4);
                String stationID;
                switch (marker.getSnippet().substring(3)) {
                    case "A1":
                        stationID = "BL12";
                        break;
                    case "A2":
                        stationID = "O15";
                        break;
                    case "A3":
                        stationID = "Y20";
                        break;
                    default:
                        stationID = marker.getSnippet().substring(3);
                        break;
                }
                loveStationList.remove(stationID);
                doStationRecordUpdate(4, Integer.parseInt(marker.getSnippet().substring(0, 3)), marker.getSnippet().substring(3));

            }

        });
        cl_stationInfo.setOnClickListener(v -> {
            markerDialog.cancel();
            Intent intent = new Intent(this, StationMapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            String stationID = null, lineID = null;
            // Takes the first station at exactly the marker's coordinates or with the same Chinese
            // name, except for one Unicode-escaped name.
            for (Station station : stationSearchList) {
                if (station.position.lat.equals(marker.getPosition().latitude) && station.position.lng.equals(marker.getPosition().longitude)) {
                    stationID = station.stationID;
                    lineID = station.lineID;
                    break;
                } else if (station.name.Zh_tw.equals(marker.getTitle().substring(0, marker.getTitle().indexOf(","))) && !station.name.Zh_tw.equals("\u5e02\u653f\u5e9c\u7ad9")) {
                    stationID = station.stationID;
                    lineID = station.lineID;
                    break;
                }
            }
            bundle.putInt("type", 1);
            bundle.putString("stationID", stationID);
            bundle.putString("lineID", lineID);
            bundle.putString("stationName", marker.getTitle().substring(0, marker.getTitle().indexOf(",")));
            bundle.putString("stationNameEn", marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1));
            bundle.putString("address", marker.getTitle().substring(marker.getTitle().indexOf(",") + 1, marker.getTitle().lastIndexOf(",")));
            bundle.putInt("region", Integer.parseInt(marker.getSnippet().substring(0, 3)));
            bundle.putString("distance", tv_distance.getText().toString());
            bundle.putString("predict", tv_predict.getText().toString());
            bundle.putDouble("Lat", marker.getPosition().latitude);
            bundle.putDouble("Lng", marker.getPosition().longitude);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        originStation.setOnClickListener(v -> {
            markerDialog.cancel();
            cl_routeSearch.setVisibility(View.VISIBLE);

            // With city 0, only regions 6 and 24 switch to city 2; with any other city, only
            // regions 1, 3 and 101 switch to city 0. After a switch, the other endpoint text is
            // cleared.
            region = Integer.parseInt(marker.getSnippet().substring(0, 3));
            if (choice == 0) {
                if (region == 6 || region == 24) {
                    changeCity(2);
                    tv_endAddress.setText("");
                }
            } else {
                if (region == 1 || region == 3 || region == 101) {
                    changeCity(0);
                    tv_endAddress.setText("");
                }
            }
            tv_startAddress.setText(language.contains("zh") ? marker.getTitle().substring(0, marker.getTitle().indexOf(",")) : marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1));
            startPoint = new Point();
            startPoint.address = marker.getTitle().substring(0, marker.getTitle().indexOf(","));
            startPoint.address_En = marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1);
            startPoint.lat = marker.getPosition().latitude;
            startPoint.lng = marker.getPosition().longitude;
        });
        destinationStation.setOnClickListener(v -> {
            markerDialog.cancel();
            cl_routeSearch.setVisibility(View.VISIBLE);

            region = Integer.parseInt(marker.getSnippet().substring(0, 3));
            if (choice == 0) {
                if (region == 6 || region == 24) {
                    changeCity(2);
                    tv_startAddress.setText("");
                }
            } else {
                if (region == 1 || region == 3 || region == 101) {
                    changeCity(0);
                    tv_startAddress.setText("");
                }
            }
            tv_endAddress.setText(language.contains("zh") ? marker.getTitle().substring(0, marker.getTitle().indexOf(",")) : marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1));
            endPoint = new Point();
            endPoint.address = marker.getTitle().substring(0, marker.getTitle().indexOf(","));
            endPoint.address_En = marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1);
            endPoint.lat = marker.getPosition().latitude;
            endPoint.lng = marker.getPosition().longitude;
        });

        go.setOnClickListener(v -> {
            markerDialog.cancel();

            Bundle bundle = new Bundle();
            // Hands the station's coordinates to the planning screen with transitMode 3.
            bundle.putDouble("endLat", marker.getPosition().latitude);
            bundle.putDouble("endLng", marker.getPosition().longitude);
            bundle.putInt("transitMode", 3);
            changeToTravelPlanningMapActivity(bundle);
        });

    }

    private void showPlaceDialog(Marker marker) {
        placeDialog = DialogManager.getInstance().createDialog(this);

        View view = View.inflate(this, R.layout.dialog_transport_place, null);
        placeDialog.setContentView(view);

        cl_stationInfo = view.findViewById(R.id.cl_stationInfo);
        TextView addressInfo = view.findViewById(R.id.tv_address);
        tv_information = view.findViewById(R.id.tv_information);
        tv_stationInfo = view.findViewById(R.id.tv_stationInfo);
        tv_originStation = view.findViewById(R.id.tv_originStation);
        tv_destinationStation = view.findViewById(R.id.tv_destinationStation);
        tv_go = view.findViewById(R.id.tv_go);
        view_noStation = view.findViewById(R.id.view_noStation);

        // Shows the text that was geocoded in the dialog's address field.
        addressInfo.setText(place);

        // Uses the station layout only when this is the place marker and it carries
        // nearest-station data. A stored placeInfo replaces the estimating text.
        if (place_marker != null && place_marker.getId().equals(marker.getId())) {
            if (place_marker.getTitle() == null || place_marker.getSnippet() == null) {
                setPlaceDialog(false);
            } else {
                setPlaceDialog(true);
                tv_information.setText(changeTextColor(placeInfo != null ? placeInfo : getString(R.string.str_distance_place_estimate_time, getString(R.string.estimating), getString(R.string.estimating)), false));
            }
        } else {

            String distance = getString(R.string.str_distance_place_estimate_time, getString(R.string.estimating), getString(R.string.estimating));
            tv_information.setText(changeTextColor(distance, false));

        }
        // The subtitle copies the dialog's station text. The distance and predict fields come from
        // the last searched-place result in doDistanceGet.
        station_text.setText(tv_stationInfo.getText().toString());
        if (!tv_stationInfo.getText().toString().equals(getString(R.string.no_mrt_station_nearby))) {
            tv_nearestStation.setVisibility(View.VISIBLE);
            ll_distance.setVisibility(View.VISIBLE);
            ll_predict.setVisibility(View.VISIBLE);

            tv_distance.setText(distance);
            tv_predict.setText(predict);
        } else {
            tv_nearestStation.setVisibility(View.INVISIBLE);
            ll_distance.setVisibility(View.INVISIBLE);
            ll_predict.setVisibility(View.INVISIBLE);
        }
    }

    private void setPlaceDialog(boolean nearbyStatus) {
        if (nearbyStatus) {
            view_noStation.setVisibility(View.GONE);
            // Place titles are "address,Zh_tw,En", so the Chinese name lies between the first and
            // last commas.
            tv_stationInfo.setText(language.contains("zh") ? place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(",")) : place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1));
            cl_stationInfo.setOnClickListener(v -> {
                placeDialog.cancel();
                Intent intent = new Intent(this, StationMapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                String stationID = null;
                for (Station station : stationSearchList) {
                    // Finds the station ID by exact match with the stored nearest-station
                    // coordinates.
                    if (station.position.lat.equals(nearbyLatLng.latitude) && station.position.lng.equals(nearbyLatLng.longitude)) {
                        stationID = station.stationID;
                        break;
                    }
                }
                bundle.putInt("type", 1);
                bundle.putString("stationID", stationID);
                bundle.putString("stationName", place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(",")));
                bundle.putString("stationNameEn", place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1));
                bundle.putString("address", place_marker.getTitle().substring(0, place_marker.getTitle().indexOf(",")));
                // The place snippet is "region,stationID", so "1,BL12" gives region 1.
                bundle.putInt("region", Integer.parseInt(place_marker.getSnippet().split(",")[0]));
                bundle.putString("distance", tv_distance.getText().toString());
                bundle.putString("predict", tv_predict.getText().toString());
                bundle.putDouble("Lat", nearbyLatLng.latitude);
                bundle.putDouble("Lng", nearbyLatLng.longitude);
                intent.putExtras(bundle);
                startActivity(intent);
            });
            tv_originStation.setOnClickListener(v -> {
                placeDialog.cancel();
                cl_routeSearch.setVisibility(View.VISIBLE);

                // Same city-switch rules as the station dialog, but the endpoint takes the nearest
                // station's name and position rather than the place's.
                region = Integer.parseInt(place_marker.getSnippet().split(",")[0]);
                if (choice == 0) {
                    if (region == 6 || region == 24) {
                        changeCity(2);
                        tv_endAddress.setText("");
                    }
                } else {
                    if (region == 1 || region == 3 || region == 101) {
                        changeCity(0);
                        tv_endAddress.setText("");
                    }
                }
                tv_startAddress.setText(language.contains("zh") ? place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(",")) : place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1));
                startPoint = new Point();
                startPoint.address = place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(","));
                startPoint.address_En = place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1);
                startPoint.lat = nearbyLatLng.latitude;
                startPoint.lng = nearbyLatLng.longitude;
            });
            tv_destinationStation.setOnClickListener(v -> {
                placeDialog.cancel();
                cl_routeSearch.setVisibility(View.VISIBLE);

                region = Integer.parseInt(place_marker.getSnippet().split(",")[0]);
                if (choice == 0) {
                    if (region == 6 || region == 24) {
                        changeCity(2);
                        tv_startAddress.setText("");
                    }
                } else {
                    if (region == 1 || region == 3 || region == 101) {
                        changeCity(0);
                        tv_startAddress.setText("");
                    }
                }
                tv_endAddress.setText(language.contains("zh") ? place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(",")) : place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1));
                endPoint = new Point();
                endPoint.address = place_marker.getTitle().substring(place_marker.getTitle().indexOf(",") + 1, place_marker.getTitle().lastIndexOf(","));
                endPoint.address_En = place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",") + 1);
                endPoint.lat = nearbyLatLng.latitude;
                endPoint.lng = nearbyLatLng.longitude;
            });
            tv_go.setOnClickListener(v -> {
                placeDialog.cancel();

                Bundle bundle = new Bundle();
                // Directions go to the searched place itself, not to its nearest station.
                bundle.putDouble("endLat", place_marker.getPosition().latitude);
                bundle.putDouble("endLng", place_marker.getPosition().longitude);
                bundle.putInt("transitMode", 3);
                changeToTravelPlanningMapActivity(bundle);
            });
        } else {
            // No station near the place: the information and station texts say so, and the overlay
            // answers taps with a toast.
            tv_information.setText(changeTextColor(getString(R.string.no_stations_nearby), false));

            tv_stationInfo.setText(getString(R.string.no_mrt_station_nearby));
            view_noStation.setVisibility(View.VISIBLE);
            view_noStation.setOnClickListener(v -> {
                Toast.makeText(this, getString(R.string.no_mrt_station_nearby), Toast.LENGTH_SHORT).show();
            });
        }
    }


    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            // The count still includes the entry being popped, so 1 means the last fragment is
            // leaving; the action bar and both route lists are then restored.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                setActionBar();

                doRouteRecord(1);
                doRouteRecord(2);
            }

        } else {
            // With no fragments left, a back press first closes route search, then station search,
            // and only then asks whether to leave.
            if (cl_routeSearch.getVisibility() == View.VISIBLE) {
                cl_routeSearch.setVisibility(View.GONE);
            } else if (ll_stationSearch.getVisibility() == View.VISIBLE) {
                ll_stationSearch.setVisibility(View.GONE);
            } else if (fragmentManager.getBackStackEntryCount() < 1) {
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_mrt_msg), true)
                             .setOnClickListener(v -> {
                                 finish();
                                 DialogManager.getInstance().cancelDialog();
                             });
            }
        }
    }

    private void closeWindows() {
        // Closes at most one panel per call, route search first; the keyboard is hidden only for
        // station search.
        if (cl_routeSearch.getVisibility() == View.VISIBLE) {
            cl_routeSearch.setVisibility(View.GONE);
        } else if (ll_stationSearch.getVisibility() == View.VISIBLE) {
            ll_stationSearch.setVisibility(View.GONE);
            hideKeyboard(ed_placeSearch);
        }
    }

    private class StationSearchHeader extends LinearLayout {

        /**
         * Field initialisers run after the superclass constructor, so getContext() already returns
         * the passed context here.
         */
        private View view = (ConstraintLayout) View.inflate(getContext(), R.layout.header_station_search, null);

        TextView tv_title;

        public StationSearchHeader(Context context) {
            this(context, null);
        }

        public StationSearchHeader(Context context, AttributeSet attrs) {
            super(context, attrs);

            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The inflated layout is added to this view first, so findViewById can find its title
            // below.
            addView(view);
            tv_title = findViewById(R.id.tv_title);
        }

    }
}

/*
 * Shows bus stops from a local SQLite table as clustered markers on a Google map, lets the user
 * search bus routes by name or with an on-screen keypad, and builds a start/end pair for a route
 * search. Requests go out through DataManager's update* calls and come back asynchronously through
 * update(), which this activity receives as a java.util.Observer; each response type refreshes one
 * part of the screen. Setup is chained: onCreate waits for the map, the first successful station
 * response enables gestures and wires most buttons via setListen, and each successful route
 * response wires the name search via stationSearchListen. Tapping a stop opens a dialog that asks
 * for the stop's routes and walking distance, while choosing a route fetches its stops and hands
 * them to BusRouteMapActivity.
 */
package com.RenreTia.Ride.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Adapter.Transport.Bus.BusRoutePlateAdapter;
import com.RenreTia.Ride.Adapter.Transport.Bus.BusRouteSearchAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportDialogCenterAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportRouteRecordAdapter;
import com.RenreTia.Ride.DataType.ClusterItem.Bus;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.RouteBus.Route;
import com.RenreTia.Ride.DataType.RouteBus.RouteBusRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationBus.StationBusRes;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoReq;
import com.RenreTia.Ride.DataType.StationBusRouteInfo.StationBusRouteInfoRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.BusStopOfRouteRes;
import com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute.Stop;
import com.RenreTia.Ride.Fragment.Transport.BusStationRouteListFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportLoveStationFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.Manager.SwitchFragmentManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.RecyclerView.RecyclerViewOnTouchListener;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.ListViewHeightBasedOnChildren;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class BusMapActivity extends BaseActivity implements Observer, ClusterManager.OnClusterClickListener<Bus>, ClusterManager.OnClusterItemClickListener<Bus> {
    private MapFragment mFragment;
    private LinearLayout subtitle_layout, distance_layout, predict_layout, mylocation_btn;
    private LinearLayout keyboard, keyboard_layout, route_search, station_search, route_search_layout, history_btn, love_btn, ll_startDate, ll_startTime, route_search_btn, ll_routeSearch;
    private ConstraintLayout cl_searchBar;
    private TextView nearstation_text, tv_distance, tv_predict, station_text, search;
    private TextView item1, item2, item3, item4, item5, item6, item7, btn_zero, btn_one, btn_two, btn_three, btn_four, btn_five, btn_six, btn_seven, btn_eight, btn_nine;
    private TextView startDate, starTime, postViewStartAddr, postViewEndAddr;
    /**
     * Position of the stop last handled by onClusterItemClick; the next tap compares against it to
     * decide whether the walking distance must be fetched again, and subtitle_layout uses it to
     * return to that stop.
     */
    private LatLng bus_Station;
    /**
     * Inflated once in onCreate and turned into a bitmap by BusRenderer for every single-stop
     * marker, so all stop markers share this view's look.
     */
    private View stopicon;
    ImageView img_delete, btn_delete, keyboard_img, keyboard_img2, img_now, img_addressExchange;
    private TextView btn_red, btn_brown, btn_green, btn_line, btn_blue, btn_orange, btn_citizen, btn_night,
            btn_f;
    /**
     * Holds the chosen departure date and time; set by setNowTime and changed by the date and time
     * pickers and img_now. changeToTransportRouteSearchFragment reads it, so setNowTime must have
     * run before a search starts.
     */
    private Calendar c;
    private TransportRouteRecordAdapter transportRouteRecordLoveAdapter, transportRouteRecordHistoryAdapter;
    /**
     * Favourite records (any mode other than 1 in update) and history records (mode 1); both are
     * refilled from RouteRecordRes and edited in place by the record dialogs.
     */
    private ArrayList<RouteRecordRes.Result> routeSearchLoveList = new ArrayList<>();
    private ArrayList<RouteRecordRes.Result> routeSearchHistoryList = new ArrayList<>();

    ExpandableListView expandableListView;
    /**
     * Region codes in display order for the expandable list; each code is a key into routeChild.
     * The adapter holds these same objects, so they are changed in place and every change must be
     * followed by notifyDataSetChanged.
     */
    List<Integer> listHeader = new ArrayList<>();
    SparseArray<List<Route>> routeChild = new SparseArray<>();
    BusRouteSearchAdapter busRouteSearchAdapter;
    /**
     * Region of the user's current location from PTXArray.getRegion; it starts at 1 and changes
     * only when reverse geocoding succeeds. Its group is moved to the top of the route list.
     */
    private int userRegion = 1;

    private GoogleMap mMap;
    private ClusterManager<Bus> mClusterManager;
    /**
     * first makes only the first location fix centre the camera, and it is shared by the location
     * listeners in onCreate and onResume; load becomes true once a station response has reached
     * update.
     */
    private boolean first = false, load = false;
    private LocationManager locationManager;
    private Location myLocation;
    private String language;
    private EditText ed_routeSearch;

    /**
     * Route id of the latest doBusStopOfRoute request; the response callback compares against it
     * to drop answers for an earlier tap.
     */
    private String routeID = "";

    /**
     * Start and end of the planned trip, shown in postViewStartAddr and postViewEndAddr and sent
     * by changeToTransportRouteSearchFragment. The swap button exchanges these references, while
     * the other handlers set their fields in place.
     */
    private Point startPoint = new Point(), endPoint = new Point();

    /**
     * The stop dialog shown last; update and doDistanceGet write into its tv_information and
     * rv_busRoute only while isShowing() is true.
     */
    private AlertDialog markerDialog;
    private TextView tv_information;
    private RecyclerView rv_busRoute;
    private BusRoutePlateAdapter busRoutePlateAdapter;
    /**
     * Backing list for every BusRoutePlateAdapter created in showMarkerDialog; it is cleared and
     * refilled only when a route-info response with at least one route arrives.
     */
    private ArrayList<StationBusRouteInfoRes.Route> busRouteInfoList = new ArrayList<>();

    /**
     * An empty string means no signed-in user; refreshed in onStart and checked before the
     * favourite, history and star actions, which otherwise open the login screen.
     */
    private String userID = "";

    // mKeyboardListener
    private View.OnClickListener mKeyboardListener = v -> {
        // index is the text length, so every key edits at the end of the text, not at the cursor
        // position.
        int index = ed_routeSearch.length();
        String ss = ed_routeSearch.getText().toString();

        switch (v.getId()) {
            // Removes the last character and places the cursor after the remaining text, then
            // returns early so the shared setSelection below is skipped. Example: "305" becomes
            // "30" with the cursor at 2. Empty text is left unchanged.
            case R.id.btn_delete:
                if (ss.length() > 0 && index > 0) {
                    ed_routeSearch.setText(ss.substring(0, index - 1) + ss.substring(index));
                    ed_routeSearch.setSelection(index - 1);
                }
                return;

            // Digit keys append their label: "30" plus btn_five gives "305", and the shared
            // setSelection(index + 1) puts the cursor at 3.
            case R.id.btn_one:
            case R.id.btn_two:
            case R.id.btn_three:
            case R.id.btn_four:
            case R.id.btn_five:
            case R.id.btn_six:
            case R.id.btn_seven:
            case R.id.btn_eight:
            case R.id.btn_nine:
            case R.id.btn_zero:
                ed_routeSearch.setText(ss.substring(0, index) + ((TextView) v).getText() + ss.substring(index));
                break;

            // Every other key, including btn_f, the item buttons and the coloured route buttons,
            // replaces the whole text with its label; index becomes the label length minus one so
            // that setSelection(index + 1) lands right after the label.
            default:
                ed_routeSearch.setText(((TextView) v).getText());
                index = ((TextView) v).getText().length() - 1;
                break;
        }
        ed_routeSearch.setSelection(index + 1);
    };
    // Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is used by doBusStopOfRoute and changeToTransportRouteSearchFragment, and
        // request 110 by the address pickers; each case acts only on its own result code (101 or
        // 300) and ignores any other.
        switch (requestCode) {
            case 100: {
                if (resultCode == 101) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // Shows the returned stop name in the current language, with the distance
                        // and time strings passed back, and hides the nearby-stop hint.
                        station_text.setText((language.contains("zh")) ? bundle.getString("stopName") : bundle.getString("stopNameEn"));
                        tv_distance.setText(bundle.getString("distance", ""));
                        tv_predict.setText(bundle.getString("predict", ""));
                        nearstation_text.setVisibility(View.INVISIBLE);
                        // A missing coordinate reads as 0.0 from a Bundle, so the map moves only
                        // when both lat and lng are present and non-zero; it then zooms to 20,
                        // reloads the stops around that point and asks for a new walking distance.
                        if (bundle.getDouble("lat") != 0 && bundle.getDouble("lng") != 0) {
                            if (mMap != null) {
                                LatLng stationLatLng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, (float) 20));
                                searchBusStation(stationLatLng.latitude, stationLatLng.longitude);
                                doDistanceGet(station_text.getText().toString(), stationLatLng);
                            }
                        }
                    }
                }
                break;
            }
            case 110:
                if (resultCode == 300) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String addr = bundle.getString("address", "");
                        String addr_minor = bundle.getString("addressMinor", "");
                        // point_mode tells which end of the trip the picker was opened for, as set
                        // by the postViewStartAddr and postViewEndAddr listeners. In Chinese the
                        // shown text is stored as address; in other languages address takes
                        // addressMinor and address_En takes the shown text.
                        if (bundle.getString("point_mode", "").equals("settingViewStartMap")) {
                            if (language.contains("zh")) {
                                postViewStartAddr.setText(addr);
                                startPoint.address = addr;
                            } else {
                                postViewStartAddr.setText(addr);
                                startPoint.address = addr_minor;
                                startPoint.address_En = addr;
                            }
                            // The picker returns coordinates under "lat" and "lon", read as 0 when
                            // absent.
                            startPoint.lat = bundle.getDouble("lat", 0);
                            startPoint.lng = bundle.getDouble("lon", 0);
                            // Stops near the picked point are loaded only when an address is shown
                            // and the map is ready.
                            if (postViewStartAddr.length() > 0) {
                                if (mMap != null) {
                                    searchBusStation(bundle.getDouble("lat", 0), bundle.getDouble("lon", 0));
                                }
                            }
                        } else if (bundle.getString("point_mode", "").equals("settingViewEndMap")) {
                            if (language.contains("zh")) {
                                postViewEndAddr.setText(addr);
                                endPoint.address = addr;
                            } else {
                                postViewEndAddr.setText(addr);
                                endPoint.address = addr_minor;
                                endPoint.address_En = addr;
                            }
                            endPoint.lat = bundle.getDouble("lat", 0);
                            endPoint.lng = bundle.getDouble("lon", 0);
                            if (postViewEndAddr.length() > 0) {
                                if (mMap != null) {
                                    searchBusStation(bundle.getDouble("lat", 0), bundle.getDouble("lon", 0));
                                }
                            }
                        }
                    }
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_map);
        // The loading dialog stays up until the first StationBusRes reaches update, which cancels
        // it.
        DialogManager.getInstance().showLoading(this);
        // Registered before any data request so the route and station responses asked for below
        // are not missed.
        DataManager.getInstance().addObserver(this);
        language = DataManager.getInstance().getLanguage();

        setActionBar();
        findView();
        // While the custom keypad is visible the touch is consumed, so the system keyboard does
        // not open over it and the field's click listener does not fire.
        ed_routeSearch.setOnTouchListener((view, motionEvent) -> keyboard_layout.getVisibility() == View.VISIBLE);

        initStationList();

        stopicon = View.inflate(this, R.layout.bus_stop_layout, null); // 隨便放一個 view 用來取代 bitmap

        // Everything that needs the GoogleMap runs inside this callback. initMap must come first
        // because BusRenderer reads mMap and mClusterManager, and update ignores station data
        // until mClusterManager exists.
        mFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            initMap();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // This listener and the one in onResume share first, so whichever gets the first fix
            // centres the camera at zoom 15 and resolves the region; later fixes only update
            // myLocation.
            LocationGetManager.getInstance().startMyLocationGet(this, location -> {
                myLocation = location;
                if (!first) {
                    first = true;
                    DataManager.getInstance().addObserver(BusMapActivity.this);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15.0f));
                    // When stations were already loaded before the fix, getStationBus(true) is
                    // called again; its return value is not used here, unlike in the map-loaded
                    // callback below.
                    if (load)
                        DataManager.getInstance().getStationBus(true);
                    // Reverse-geocodes the fix with the Taiwan locale and maps the first address
                    // line to a region code.
                    Geocoder geocoder = new Geocoder(this, Locale.TAIWAN);
                    try {
                        List<Address> list =
                                geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                        // This throws if the geocoder returns no address. The catch below logs it
                        // and userRegion keeps its previous value, which starts at 1.
                        userRegion = PTXArray.getRegion(list.get(0).getAddressLine(0));

                        // Moves the user's region to the front of the groups already loaded.
                        // Example: listHeader [0, 1, 3] with userRegion 3 becomes [3, 0, 1]; the
                        // list is then redrawn, scrolled to the top and resized to fit its
                        // children.
                        if(listHeader.size()>0){
                            for (int i = 0; i < listHeader.size(); i++) {
                                if(listHeader.get(i)==userRegion){
                                    listHeader.remove(i);
                                    listHeader.add(0, userRegion);
                                    busRouteSearchAdapter.notifyDataSetChanged();
                                    expandableListView.setSelectionAfterHeaderView();
                                    ListViewHeightBasedOnChildren.setHeight(expandableListView);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Method.logE("test_addressError", e.toString());
                    }
                }
            });
            // Once the map has loaded, stations come from DataManager; when getStationBus(true)
            // returns false a download is requested, and its result reaches update as
            // StationBusRes.
            mMap.setOnMapLoadedCallback(() -> {
                if (!DataManager.getInstance().getStationBus(true)) {
                    doStationBus();
                }
            });
        });

        // A caller may preset both trip ends through the extras startAddress, startLat, startLng,
        // endAddress, endLat and endLng; a default departure time is set only when none is shown
        // yet.
        if (getIntent() != null && getIntent().getExtras() != null) {
            postViewStartAddr.setText(getIntent().getExtras().getString("startAddress"));
            startPoint.lat = getIntent().getExtras().getDouble("startLat");
            startPoint.lng = getIntent().getExtras().getDouble("startLng");
            startPoint.address = postViewStartAddr.getText().toString();
            postViewEndAddr.setText(getIntent().getExtras().getString("endAddress"));
            endPoint.lat = getIntent().getExtras().getDouble("endLat");
            endPoint.lng = getIntent().getExtras().getDouble("endLng");
            endPoint.address = postViewEndAddr.getText().toString();
            if (startDate.length() <= 0) {
                setNowTime();
            }
        }

        // Route names for the search list come from DataManager; when getRouteBus(true) returns
        // false they are downloaded and arrive in update as RouteBusRes.
        if (!DataManager.getInstance().getRouteBus(true))
            doRouteBus();
    }

    // init
    private void initStationList() {
        // Binds the region/route list to listHeader and routeChild; the adapter keeps those
        // references, so the data is changed in place rather than replaced.
        expandableListView = findViewById(R.id.expandableListView);
        busRouteSearchAdapter=new BusRouteSearchAdapter(listHeader, routeChild);
        expandableListView.setAdapter(busRouteSearchAdapter);
        // A route tap packs its id, names, region and description into a Bundle and passes it to
        // doBusStopOfRoute, whose callback closes the loading dialog shown here.
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            DialogManager.getInstance().showLoading(BusMapActivity.this);
            Bundle bundle = new Bundle();
            bundle.putString("routeID", routeChild.get(listHeader.get(groupPosition)).get(childPosition).routeID);
            bundle.putString("routeName", routeChild.get(listHeader.get(groupPosition)).get(childPosition).name.Zh_tw);
            bundle.putString("routeNameEn", routeChild.get(listHeader.get(groupPosition)).get(childPosition).name.En);
            bundle.putInt("region", routeChild.get(listHeader.get(groupPosition)).get(childPosition).region);
            bundle.putString("description", routeChild.get(listHeader.get(groupPosition)).get(childPosition).description);

            // The description stored in the routeBus table for this routeID replaces the one taken
            // from the list item; with no matching row the list value stays.
            String sql = "SELECT description FROM routeBus WHERE routeID LIKE ?";
            Cursor cursor = DataManager.getInstance().getSQLiteDatabase().rawQuery(sql,
                    new String[]{routeChild.get(listHeader.get(groupPosition)).get(childPosition).routeID});
            // On any Throwable the cursor is closed and the error rethrown, with a failure during
            // close attached as suppressed, as try-with-resources would do.
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    bundle.putString("description", cursor.getString(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable throwable2) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    }
                    throw throwable2;
                }
            }
            doBusStopOfRoute(bundle);
            return false;
        });
    }
    /**
     * Adds one region group while the search list is rebuilt: the user's own region goes to the
     * front and any other is appended, then the routes are sorted by a
     * BusMapActivityRouteComparator built from the typed text and stored under the region key.
     * onTextChanged calls it once for each run of rows with the same region.
     */
    final void setRouteChild(List<Route> routes, int header, CharSequence input) {
        // 重要：先載入路線中有輸入字串的路線
        if(userRegion== header){
            ArrayList<Integer> tempheaderList=new ArrayList<>(listHeader);
            listHeader.clear();
            listHeader.add(header);
            listHeader.addAll(tempheaderList);
        }else{
            listHeader.add(header);
        }
        Collections.sort(routes, new BusMapActivityRouteComparator(input));
        routeChild.put(header, routes);

    }

    /**
     * Gestures stay off until the first successful station response in update turns them on. The
     * camera starts at a fixed default point at zoom 15 until a location fix moves it.
     */
    private void initMap() {
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom
                (new LatLng(25.0329694, 121.56541770000001), 15.0f));
        // The cluster manager must exist before BusRenderer is built, because the renderer's
        // constructor passes mClusterManager on.
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManager.setRenderer(new BusRenderer());
        // Camera-idle, marker and info-window events go to the cluster manager, so it reclusters
        // after each move and sends taps to onClusterClick or onClusterItemClick.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        // Any camera move or tap on bare map closes the search panels and the keyboard.
        mMap.setOnCameraMoveListener(() -> closeWindows());
        mMap.setOnMapClickListener(latLng -> closeWindows());
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
    }
    // set
    private void setActionBar() {
        setTitle(getString(R.string.bus));
        // The back button pops a fragment when one is stacked. popBackStack is asynchronous, so
        // the count still includes the entry being removed, and count minus one below 1 means the
        // map screen is visible again and its title must be restored. With nothing stacked, a
        // confirm dialog asks before leaving.
        setBack(true).setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() >= 1) {
                fm.popBackStack();
                if ((fm.getBackStackEntryCount() - 1) < 1) {
                    setActionBar();
                }
            } else {
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_bus_msg), true)
                        .setOnClickListener(v2 -> {
                            DialogManager.getInstance().cancelDialog();
                            // When the activity was opened with extras,
                            // SwitchFragmentManager.adapterFragment(0) runs before finish.
                            if (getIntent() != null && getIntent().getExtras() != null) {
                                SwitchFragmentManager.adapterFragment(0);
                            }
                            finish();
                        });
            }
        });
        // The star button needs a signed-in user: without userID it opens the login screen,
        // otherwise it closes open panels and shows the favourite stations fragment.
        setButton(2, R.drawable.transport_star_icon).setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                closeWindows();
                switchToLoveStationFragment();
            }
        });
    }
    private void findView() {
        // Looks up every view field once; onCreate calls it before any listener, map callback or
        // data request can touch those fields. MapFragment is a framework fragment, so it comes
        // from getFragmentManager and not the support manager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        search =  findViewById(R.id.search);
        img_now =  findViewById(R.id.img_now);
        img_addressExchange =  findViewById(R.id.img_addressExchange);
        img_delete =  findViewById(R.id.img_delete);
        keyboard_img =  findViewById(R.id.keyboard_img);
        keyboard_img2 =  findViewById(R.id.keyboard_img2);
        btn_delete =  findViewById(R.id.btn_delete);
        route_search_layout =  findViewById(R.id.route_search_layout);
        ll_startDate =  findViewById(R.id.ll_startDate);
        ll_startTime =  findViewById(R.id.ll_startTime);
        love_btn =  findViewById(R.id.love_btn);
        history_btn =  findViewById(R.id.history_btn);
        route_search_btn =  findViewById(R.id.route_search_btn);
        ll_routeSearch =  findViewById(R.id.ll_routeSearch);
        subtitle_layout =  findViewById(R.id.subtitle_layout);
        distance_layout =  findViewById(R.id.distance_layout);
        predict_layout =  findViewById(R.id.predict_layout);
        route_search =  findViewById(R.id.route_search);
        station_search =  findViewById(R.id.station_search);
        mylocation_btn =  findViewById(R.id.mylocation_btn);
        keyboard_layout =  findViewById(R.id.keyboard_layout);
        keyboard =  findViewById(R.id.keyboard);
        cl_searchBar =  findViewById(R.id.cl_searchBar);
        postViewStartAddr =  findViewById(R.id.postViewStartAddr);
        postViewEndAddr =  findViewById(R.id.postViewEndAddr);
        startDate =  findViewById(R.id.startDate);
        starTime =  findViewById(R.id.starTime);
        nearstation_text =  findViewById(R.id.nearstation_text);
        station_text =  findViewById(R.id.station_text);
        tv_distance =  findViewById(R.id.tv_distance);
        tv_predict =  findViewById(R.id.tv_predict);
        item1 =  findViewById(R.id.item1);
        item2 =  findViewById(R.id.item2);
        item3 =  findViewById(R.id.item3);
        item4 =  findViewById(R.id.item4);
        item5 =  findViewById(R.id.item5);
        item6 =  findViewById(R.id.item6);
        item7 =  findViewById(R.id.item7);
        btn_red =  findViewById(R.id.btn_red);
        btn_brown =  findViewById(R.id.btn_brown);
        btn_green =  findViewById(R.id.btn_green);
        btn_line =  findViewById(R.id.btn_line);
        btn_blue =  findViewById(R.id.btn_blue);
        btn_orange =  findViewById(R.id.btn_orange);
        btn_citizen =  findViewById(R.id.btn_citizen);
        btn_night =  findViewById(R.id.btn_night);
        btn_one =  findViewById(R.id.btn_one);
        btn_four =  findViewById(R.id.btn_four);
        btn_seven =  findViewById(R.id.btn_seven);
        btn_f =  findViewById(R.id.btn_f);
        btn_two =  findViewById(R.id.btn_two);
        btn_five =  findViewById(R.id.btn_five);
        btn_eight =  findViewById(R.id.btn_eight);
        btn_zero =  findViewById(R.id.btn_zero);
        btn_three =  findViewById(R.id.btn_three);
        btn_six =  findViewById(R.id.btn_six);
        btn_nine =  findViewById(R.id.btn_nine);
        ed_routeSearch =  findViewById(R.id.ed_routeSearch);
    }

    /**
     * 輸入座標找附近站
     */
    private void searchBusStation(double lat, double lng) {
        // Zooms in to at least level 12 and otherwise keeps the current zoom while centring on the
        // point.
        if (mMap.getCameraPosition().zoom < 12) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), (float) 12));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        }
        try {
            // Selects stops within 0.05 degrees of the point on both axes, e.g. lat 25.00 gives
            // the band 24.95 to 25.05. The Bus constructor reads columns by position, so it
            // depends on the column order of the stationBus table.
            Cursor cursor = DataManager.getInstance().getSQLiteDatabase()
                    .rawQuery("select * from stationBus where (lat BETWEEN " + (lat - 0.05) + " AND " + (lat + 0.05) + ") AND (lng BETWEEN " + (lng - 0.05) + " AND " + (lng + 0.05) + ")", null);
            try {
                // Old markers are cleared only when the area has stops; with none, the current
                // markers stay and a toast is shown.
                if (cursor.getCount() > 0) {
                    mClusterManager.clearItems();
                    cursor.moveToFirst();
                    do {
                        mClusterManager.addItem(new Bus(new LatLng(cursor.getDouble(3), cursor.getDouble(4)), cursor.getString(0), cursor.getString(2), cursor.getInt(1), cursor.getInt(5), cursor.getString(6)));
                    } while (cursor.moveToNext());
                } else {
                    Toast.makeText(this, getString(R.string.no_station_in_this_area), Toast.LENGTH_SHORT).show();
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable throwable2) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    }
                    throw throwable2;
                }
            }
        } finally {
            // cluster() runs in finally so the map redraws even when the query throws.
            mClusterManager.cluster();
        }
    }

    // lifecycle
    @Override
    public void onStart() {
        super.onStart();
        // addObserver of java.util.Observable skips an observer that is already registered, so the
        // repeated calls in onCreate, onStart and onResume do not duplicate notifications.
        DataManager.getInstance().addObserver(this);
        // The user id is read again on every start, so a login done in BNContentActivity takes
        // effect on return; records for mode 1 and mode 2 are then requested, each only when
        // getRouteRecord(5, mode) returns false, and arrive in update as RouteRecordRes.
        userID = DataManager.getInstance().getUserId();
        if (!userID.equals("")) {
            if (!DataManager.getInstance().getRouteRecord(5, 1))
                doRouteRecord(1);
            if (!DataManager.getInstance().getRouteRecord(5, 2))
                doRouteRecord(2);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
        // Same first-fix handling as in onCreate, guarded by mMap because the map may still be
        // loading; a fix that arrives before the map leaves first false, so a later fix can still
        // centre the camera.
        LocationGetManager.getInstance().startMyLocationGet(this, location -> {
            myLocation = location;
            if (!first && mMap != null) {
                first = true;
                DataManager.getInstance().addObserver(BusMapActivity.this);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15.0f));
                if (load)
                    DataManager.getInstance().getStationBus(true);
                Geocoder geocoder = new Geocoder(this, Locale.TAIWAN);
                try {
                    List<Address> list =
                            geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                    userRegion = PTXArray.getRegion(list.get(0).getAddressLine(0));
                    if(listHeader.size()>0){
                        for (int i = 0; i < listHeader.size(); i++) {
                            if(listHeader.get(i)==userRegion){
                                listHeader.remove(i);
                                listHeader.add(0, userRegion);
                                busRouteSearchAdapter.notifyDataSetChanged();
                                expandableListView.setSelectionAfterHeaderView();
                                ListViewHeightBasedOnChildren.setHeight(expandableListView);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Method.logE("test_addressError", e.toString());
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // The observer is removed while paused and added back in onResume, so updates that arrive
        // in the background are missed.
        DataManager.getInstance().deleteObserver(this);
    }
    // switch
    private void switchToLoveStationFragment() {
        // Opens the favourite stations list over the map in R.id.simple_fragment with slide
        // animations and a back-stack entry, so back returns here. A missing location is sent as
        // 0,0, and commitAllowingStateLoss lets the commit run even after the activity state was
        // saved.
        TransportLoveStationFragment transportLoveStationFragment = new TransportLoveStationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        if (myLocation == null) {
            bundle.putDouble("Lat", 0);
            bundle.putDouble("Lng", 0);
        } else {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
        }
        transportLoveStationFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, transportLoveStationFragment, "TransportLoveStationFragment");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("TransportLoveStationFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Same transaction as the favourites screen, for the routes that serve one stop; name, id,
     * type and region come from the tapped Bus.
     */
    private void switchToBusStationRouteListFragment(String stationName, String stationID, int type, int region) {
        BusStationRouteListFragment busStationRouteListFragment = new BusStationRouteListFragment();
        Bundle bundle = new Bundle();
        if (myLocation == null) {
            bundle.putDouble("Lat", 0);
            bundle.putDouble("Lng", 0);
        } else {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
        }
        bundle.putString("stationName", stationName);
        bundle.putString("stationID", stationID);
        bundle.putInt("type", type);
        bundle.putInt("region", region);
        busStationRouteListFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, busStationRouteListFragment,
                "BusStationRouteListFragment");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("BusStationRouteListFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Login is shown by BNContentActivity, selected through the FragmentType enum in the nested
     * "Bundle" extra.
     */
    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);

        Intent intent = new Intent(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }
    /**
     * Sends both trip ends, the departure time from c and the preference chosen in
     * showPreferenceDialog (0, 1 or 2) to the route-search screen, started for request 100 so
     * onActivityResult can show a stop picked there.
     */
    private void changeToTransportRouteSearchFragment(int position) {
        Intent intent = new Intent(this, BNContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.TransportRouteSearchFragment);
        bundle.putInt("type", 5);
        bundle.putString("startAddress", startPoint.address);
        bundle.putString("startAddressEn", startPoint.address_En);
        bundle.putDouble("startLat", startPoint.lat);
        bundle.putDouble("startLng", startPoint.lng);
        bundle.putString("endAddress", endPoint.address);
        bundle.putString("endAddressEn", endPoint.address_En);
        bundle.putDouble("endLat", endPoint.lat);
        bundle.putDouble("endLng", endPoint.lng);
        bundle.putLong("time", c.getTimeInMillis());
        bundle.putInt("preference", position);
        intent.putExtra("Bundle", bundle);
        startActivityForResult(intent, 100);
    }
    /**
     * REORDER_TO_FRONT brings a running TravelPlanningMapActivity forward instead of stacking a
     * new one; the Bundle's entries become the intent's extras.
     */
    private void changeToTravelPlanningMapActivity(Bundle bundle) {
        Intent intent = new Intent(this, TravelPlanningMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    // do
    private void doStationBus() {
        DataManager.getInstance().updateStationBusData();
    }
    private void doRouteBus() {
        DataManager.getInstance().updateRouteBusData();
    }
    /**
     * Called with mode 4 when a favourite is removed and mode 2 when a history entry is removed;
     * the request also carries type 5 and the record's region and points.
     */
    private void doRouteRecordUpdate(int mode,int region, Point startPoint, Point endPoint) {
        RouteRecordUpdateReq routeRecordUpdateReq = new RouteRecordUpdateReq();
        routeRecordUpdateReq.type = 5;
        routeRecordUpdateReq.region = region;
        routeRecordUpdateReq.mode = mode;
        routeRecordUpdateReq.startPoint = startPoint;
        routeRecordUpdateReq.endPoint = endPoint;
        DataManager.getInstance().updateRouteRecordUpdateData(routeRecordUpdateReq);
    }
    /**
     * Asks for the route records of one mode; update puts mode 1 into the history list and any
     * other mode into the favourites list.
     */
    private void doRouteRecord(int mode) {
        RouteRecordReq routeRecordReq = new RouteRecordReq();
        routeRecordReq.type = 5;
        routeRecordReq.mode = mode;
        DataManager.getInstance().updateRouteRecordData(routeRecordReq);
    }
    /**
     * The reply fills the stop dialog's route grid in update, and only while that dialog is open.
     */
    private void doStationBusRouteInfo(String stationId, int type, int region) {
        StationBusRouteInfoReq stationBusRouteInfoReq = new StationBusRouteInfoReq();
        stationBusRouteInfoReq.stationID = stationId;
        stationBusRouteInfoReq.type = type;
        stationBusRouteInfoReq.region = region;
        DataManager.getInstance().updateStationBusRouteInfoData(stationBusRouteInfoReq);
    }
    /**
     * Sets the stop name, then measures from the last known position; without a fix the panels
     * show the "unable" texts and no request is made.
     */
    private void doDistanceGet(String station_name, LatLng latLng) {
        station_text.setText(station_name);
        if (myLocation != null) {
            doDistanceGet(station_name, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), latLng);
        } else {
            distance_layout.setVisibility(View.VISIBLE);
            predict_layout.setVisibility(View.VISIBLE);
            nearstation_text.setVisibility(View.INVISIBLE);
            tv_distance.setText(getString(R.string.unable_estimate));
            tv_predict.setText(getString(R.string.unable_get_position));
        }
    }
    /**
     * Shows placeholders, then asks DistanceGet for a walking route from myLatLng to the stop; the
     * callback switches to the UI thread before touching views. Only the first row and first
     * element of the matrix are read.
     */
    private void doDistanceGet(String station_name, LatLng myLatLng, LatLng stationLatLng) {
        distance_layout.setVisibility(View.VISIBLE);
        predict_layout.setVisibility(View.VISIBLE);
        station_text.setText(station_name);
        tv_distance.setText(getString(R.string.estimating));
        tv_predict.setText("...");
        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(myLatLng.latitude, myLatLng.longitude), new com.google.maps.model.LatLng(stationLatLng.latitude, stationLatLng.longitude), TravelMode.WALKING, distanceMatrix -> {
            try {
                BusMapActivity.this.runOnUiThread(() -> {
                    if (distanceMatrix.rows[0].elements[0].status.equals("OK")) {
                        // Over 1000 m the readable text from the result is shown, otherwise the
                        // metre count through unit_meter2: 850 m goes through unit_meter2, 1200 m
                        // uses the readable string. Durations follow the same rule with a
                        // 60-second limit.
                        if (distanceMatrix.rows[0].elements[0].distance.inMeters > 1000) {
                            tv_distance.setText(distanceMatrix.rows[0].elements[0].distance.humanReadable);
                        } else {
                            tv_distance.setText(getString(R.string.unit_meter2, distanceMatrix.rows[0].elements[0].distance.inMeters));
                        }

                        if (distanceMatrix.rows[0].elements[0].duration.inSeconds > 60) {
                            tv_predict.setText(distanceMatrix.rows[0].elements[0].duration.humanReadable);
                        } else {
                            tv_predict.setText(getString(R.string.unit_second_with_space, distanceMatrix.rows[0].elements[0].duration.inSeconds));
                        }

                        // An open stop dialog gets the new values in its information line.
                        if (markerDialog != null && markerDialog.isShowing()) {
                            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, tv_distance.getText().toString(), tv_predict.getText().toString())));
                        }
                    } else {
                        // For any status other than OK, the status text is split on commas and its
                        // first two parts are shown as distance and time, so it must contain at
                        // least one comma.
                        String info = distanceMatrix.rows[0].elements[0].status;
                        String[] dp_list = info.split(",");
                        tv_distance.setText(dp_list[0]);
                        tv_predict.setText(dp_list[1]);
                        if (markerDialog != null && markerDialog.isShowing()) {
                            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, dp_list[0], dp_list[1])));
                        }
                    }
                });
            } catch (Exception e) {
            }
        });
    }
    private void doBusStopOfRoute(Bundle bundle) {
        // Region 0 selects the intercity path; any other code indexes PTXArray.City_En to build
        // the city path, so the region must be a valid index there.
        String region = (bundle.getInt("region") == 0) ? "Bus/StopOfRoute/InterCity"
                : "Bus/StopOfRoute/City/" + PTXArray.City_En[bundle.getInt("region")];
        // Limits the stop-of-route query to one RouteUID and asks only for RouteUID, Direction and
        // Stops.
        String filter = "RouteUID eq '" + bundle.getString("routeID") + "'";
        // Storing the id lets the callback drop a late answer: tap route A then route B, and when
        // A's reply arrives routeID is B, so it returns without opening a screen. The loading
        // dialog is closed first in both cases.
        routeID = bundle.getString("routeID");
        PTXGet.getInstance().get(region, "RouteUID,Direction,Stops", filter, false, s -> {
            DialogManager.getInstance().cancelLoading();
            if (!routeID.equals(bundle.getString("routeID"))) {
                return;
            }
            // An empty JSON array, exactly "[]\n", means the route has no stop data, and only a
            // toast is shown.
            if (!s.equals("[]\n")) {
                try {
                    JSONArray jsonArray = new JSONArray(s);//將String轉換為JSONArray
                    // keep only the first entry for each direction
                    for (int numeve = jsonArray.length() - 1; numeve >= 0; numeve--) {
                        // Scanning from the end, an entry is removed when an earlier entry has the
                        // same Direction. Example: directions [0, 1, 0, 1] lose index 3, then
                        // index 2, leaving [0, 1].
                        for (int nextnum = numeve - 1; nextnum >= 0; nextnum--) {
                            if (jsonArray.getJSONObject(numeve).getString("Direction").equals(jsonArray.getJSONObject(nextnum).getString("Direction"))) {
                                jsonArray.remove(numeve);
                                break;
                            }
                        }
                    }
                    // Gson is given an object, so the array is wrapped as the result field of
                    // BusStopOfRouteRes.
                    BusStopOfRouteRes busStopOfRouteRes = new Gson().fromJson("{result:" + jsonArray.toString() + "}", BusStopOfRouteRes.class);
                    // With a known position, the nearest stop is searched among entries whose
                    // Direction is not "1"; distanceBetween writes metres into result[0], and the
                    // first stop seen is taken while temp_stopID is still null.
                    if (myLocation != null) {
                        String temp_stopID = null;
                        float distance = 0.0f;
                        float result[] = new float[1];
                        for (BusStopOfRouteRes.Result busStopOfRouteRes_result : busStopOfRouteRes.result) {
                            if (!busStopOfRouteRes_result.Direction.equals("1")) {
                                for (Stop busStopOfRouteRes_stop : busStopOfRouteRes_result.Stops) {
                                    Location.distanceBetween(
                                            myLocation.getLatitude(),
                                            myLocation.getLongitude(),
                                            busStopOfRouteRes_stop.StopPosition.PositionLat,
                                            busStopOfRouteRes_stop.StopPosition.PositionLon,
                                            result);
                                    if (temp_stopID == null || result[0] < distance) {
                                        temp_stopID = busStopOfRouteRes_stop.StopUID;
                                        distance = result[0];
                                    }
                                }
                            }
                        }
                        // If nothing was found, for example when only direction 1 came back, the
                        // search repeats over entries whose Direction is not "0". Without a
                        // position no stopID is put.
                        if (temp_stopID == null) {
                            for (BusStopOfRouteRes.Result busStopOfRouteRes_result : busStopOfRouteRes.result) {
                                if (!busStopOfRouteRes_result.Direction.equals("0")) {
                                    for (Stop busStopOfRouteRes_stop : busStopOfRouteRes_result.Stops) {
                                        Location.distanceBetween(
                                                myLocation.getLatitude(),
                                                myLocation.getLongitude(),
                                                busStopOfRouteRes_stop.StopPosition.PositionLat,
                                                busStopOfRouteRes_stop.StopPosition.PositionLon,
                                                result);
                                        if (temp_stopID == null || result[0] < distance) {
                                            temp_stopID = busStopOfRouteRes_stop.StopUID;
                                            distance = result[0];
                                        }
                                    }
                                }
                            }
                        }
                        bundle.putString("stopID", temp_stopID);
                    }
                    // Hides the keypad, then passes the route bundle plus the filtered JSON to
                    // BusRouteMapActivity for request 100; any exception while parsing or starting
                    // ends silently with no screen opened.
                    keyboard_layout.setVisibility(View.GONE);

                    Intent intent = new Intent(this,
                            BusRouteMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    bundle.putString("StopOfRouteRes", jsonArray.toString());

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(this, getString(R.string.no_info), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // observer
    @Override
    public void update(Observable o, Object arg) {
        // View work below is posted with runOnUiThread, so it runs on the UI thread whatever
        // thread calls update.
        if (arg instanceof RouteRecordRes) {
            RouteRecordRes routeRecordRes = (RouteRecordRes) arg;
            // Only successful records of type 5 are kept; mode 1 replaces the history list and any
            // other mode the favourites list.
            if (routeRecordRes.status == 0 && routeRecordRes.type == 5) {
                if (routeRecordRes.mode == 1) {
                    routeSearchHistoryList.clear();
                    Collections.addAll(routeSearchHistoryList, routeRecordRes.results);
                } else {
                    routeSearchLoveList.clear();
                    Collections.addAll(routeSearchLoveList, routeRecordRes.results);
                }
            }
        } else if (arg instanceof RouteBusRes) {
            // Builds the route list from the routeBus table. Rows are grouped by runs of equal
            // region in column 4: a group is stored whenever the region changes and once more
            // after the last row. Example: regions 0, 0, 1, 3, 3 give listHeader [0, 1, 3] with 2,
            // 1 and 2 routes.
            if (((RouteBusRes) arg).status == 0) {
                runOnUiThread(() -> {
                    String sql = "select routeID, name_Zh_tw, name_En, description, region, operators from routeBus";
                    Cursor cursor = DataManager.getInstance().getSQLiteDatabase().rawQuery(sql, null);
                    try {
                        if (cursor.getCount() > 0) {
                            int header = 0;
                            cursor.moveToFirst();
                            List<Route> tempRouteList = new ArrayList<>();
                            do {
                                if (header != cursor.getInt(4)) {
                                    if (tempRouteList.size() > 0) {
                                        listHeader.add(header);
                                        routeChild.put(header, tempRouteList);
                                        tempRouteList = new ArrayList<>();
                                    }
                                    header = cursor.getInt(4);
                                }
                                Route route = new Route();
                                route.routeID = cursor.getString(0);
                                // An operator name, when present, is appended in parentheses to
                                // the Chinese name, so "307" with operator "X" becomes "307(X)".
                                if(cursor.getString(5).equals("")){
                                    route.name.Zh_tw = cursor.getString(1);
                                }else{
                                    route.name.Zh_tw = cursor.getString(1)+"("+cursor.getString(5)+")";
                                }
                                route.name.En = cursor.getString(2);
                                route.description = cursor.getString(3);
                                route.region = cursor.getInt(4);
                                tempRouteList.add(route);
                            } while (cursor.moveToNext());
                            if (tempRouteList.size() > 0) {
                                listHeader.add(header);
                                routeChild.put(header, tempRouteList);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } catch (Throwable throwable2) {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable throwable3) {
                                    throwable.addSuppressed(throwable3);
                                }
                            }
                            throw throwable2;
                        }
                    }

                    busRouteSearchAdapter.notifyDataSetChanged();
                    // Every change of the text, typed or set by the keypad, reruns a LIKE query
                    // over both name columns; an empty input matches every route. Groups are added
                    // through setRouteChild so the user's region comes first.
                    ed_routeSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // rebuild the route list, keeping only routes whose name contains the input
                            listHeader.clear();
                            routeChild.clear();
                            String input = s.toString();
                            Cursor searchCursor = DataManager.getInstance().getSQLiteDatabase().rawQuery(
                                    "select routeID, name_Zh_tw, name_En, description, region, operators from routeBus where name_Zh_tw LIKE ? OR name_En LIKE ?",
                                    new String[]{"%" + input + "%", "%" + input + "%"});
                            try {
                                // The same grouping by runs of region as the initial load, with
                                // header starting at 0.
                                int header = 0;
                                List<Route> tempRouteList = new ArrayList<>();
                                while (searchCursor.moveToNext()) {
                                    if (header != searchCursor.getInt(4)) {
                                        if (tempRouteList.size() > 0) {
                                            setRouteChild(tempRouteList, header, input);
                                            tempRouteList = new ArrayList<>();
                                        }
                                        header = searchCursor.getInt(4);
                                    }
                                    Route route = new Route();
                                    route.routeID = searchCursor.getString(0);
                                    if (searchCursor.getString(5).equals("")) {
                                        route.name.Zh_tw = searchCursor.getString(1);
                                    } else {
                                        route.name.Zh_tw = searchCursor.getString(1) + "(" + searchCursor.getString(5) + ")";
                                    }
                                    route.name.En = searchCursor.getString(2);
                                    route.description = searchCursor.getString(3);
                                    route.region = searchCursor.getInt(4);
                                    tempRouteList.add(route);
                                }
                                if (tempRouteList.size() > 0) {
                                    setRouteChild(tempRouteList, header, input);
                                }
                            } finally {
                                searchCursor.close();
                            }
                            busRouteSearchAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {}

                    });

                    // The station-search toggle and the keypad are wired only here, after route
                    // data exists.
                    stationSearchListen();
                });
            }
        } else if (arg instanceof StationBusRes) {
            // Station data is ignored until initMap has created the cluster manager.
            if(mClusterManager==null){
                return;
            }
            StationBusRes stationBusRes = (StationBusRes) arg;
            runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // load tells a later first-fix handler that stations were already loaded.
                load = true;
                if (stationBusRes.status == 0) {
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase db = DataManager.getInstance().getSQLiteDatabase();
                        // Shows stops within 0.05 degrees of the user's position, or of the
                        // default camera centre when there is no fix yet.
                        if (myLocation != null) {
                            cursor = db.rawQuery("select * from stationBus where (lat BETWEEN " + (myLocation.getLatitude() - 0.05) + " AND " + (myLocation.getLatitude() + 0.05) + ") AND (lng BETWEEN " + (myLocation.getLongitude() - 0.05) + " AND " + (myLocation.getLongitude() + 0.05) + ")", null);
                        } else {
                            cursor = db.rawQuery("select * from stationBus where (lat BETWEEN 24.9829694 AND 25.0829694) AND (lng BETWEEN 121.51541770000001 AND 121.61541770000001)", null);
                        }
                        if (cursor.getCount() > 0) {
                            mClusterManager.clearItems();
                            cursor.moveToFirst();
                            do {
                                mClusterManager.addItem(new Bus(new LatLng(cursor.getDouble(3), cursor.getDouble(4)), cursor.getString(0), cursor.getString(2), cursor.getInt(1), cursor.getInt(5), cursor.getString(6)));
                            } while (cursor.moveToNext());
                            mClusterManager.cluster();
                        }
                        // Gestures and most button listeners become active only after a successful
                        // station load; setListen runs again on each later success and sets the
                        // same listeners anew.
                        mMap.getUiSettings().setAllGesturesEnabled(true);
                        setListen();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            });
        } else if (arg instanceof StationBusRouteInfoRes) {
            StationBusRouteInfoRes stationBusRouteInfoRes = (StationBusRouteInfoRes) arg;
            runOnUiThread(() -> {
                // Route info is applied only to an open stop dialog; a reply that arrives after it
                // closed is dropped.
                if (markerDialog != null && markerDialog.isShowing()) {
                    if (stationBusRouteInfoRes.status == 0) {
                        // Needs at least one result with at least one route; otherwise the grid
                        // keeps what it showed.
                        if (stationBusRouteInfoRes.results != null && stationBusRouteInfoRes.results.length > 0 && stationBusRouteInfoRes.results[0].routes.length > 0) {
                            busRouteInfoList.clear();
                            Collections.addAll(busRouteInfoList, stationBusRouteInfoRes.results[0].routes);
                            busRoutePlateAdapter.notifyDataSetChanged();
                            rv_busRoute.setVisibility(View.VISIBLE);
                            // More than 8 routes exceed two rows of the 4-column grid, so a posted
                            // task later fixes the grid height to two item heights; 10 routes fill
                            // three rows but only two show. If the item height is still 0 the
                            // height is left alone.
                            if (stationBusRouteInfoRes.results[0].routes.length > 8) {
                                new Handler().post(() -> {
                                    if (busRoutePlateAdapter.getItemHeight() != 0) {
                                        ViewGroup.LayoutParams layoutParams = rv_busRoute.getLayoutParams();
                                        layoutParams.height = busRoutePlateAdapter.getItemHeight() * 2;
                                        rv_busRoute.setLayoutParams(layoutParams);
                                    }
                                });
                            }
                        }
                    } else {
                        rv_busRoute.setVisibility(View.GONE);
                        // Status 1 triggers a guest-key refresh and a failure toast; other error
                        // codes only hide the grid.
                        if (stationBusRouteInfoRes.status == 1) {
                            DataManager.getInstance().updateGetGuestKeyData();
                            Toast.makeText(BusMapActivity.this, getString(R.string.query_fail_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }


    // ClusterManager
    @Override
    public boolean onClusterClick(Cluster<Bus> cluster) {
        // At the maximum zoom, stops that still overlap cannot be split apart by zooming, so a
        // list of the cluster's stops is offered as well.
        if (mMap.getMaxZoomLevel() == mMap.getCameraPosition().zoom)
        {
            showChoiceDialog(cluster);
        }
        // The camera animates to fit every stop of the cluster with 100 px padding, and a failure
        // is only printed. Returning true consumes the tap so the library does no default
        // handling.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        final LatLngBounds bounds = builder.build();
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    private void showChoiceDialog(Cluster<Bus> cluster) {
        // The dialog is shown before setContentView so its window exists; the custom layout then
        // replaces its content and the views are found on the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
        alertDialog.setContentView(R.layout.transport_choice_list);
        TextView title = alertDialog.findViewById(R.id.titletext);
        title.setText(getString(R.string.station_select_enter));
        TextView tv = alertDialog.findViewById(R.id.subtitletext);
        tv.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        ListView listView = alertDialog.findViewById(R.id.listView);
        ArrayList<String> arr = new ArrayList<>();
        List<Object> list = new ArrayList<>();
        // arr and list are filled in the same order, so row i of the name list maps to list.get(i)
        // when tapped.
        for (Bus item : cluster.getItems()) {
            list.add(item);
            arr.add(item.name);
        }
        listView.setAdapter(new TransportDialogCenterAdapter(this, arr));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            showMarkerDialog((Bus) list.get(i));
            alertDialog.cancel();
        });
    }
    private void showMarkerDialog(Bus bus) {
        // Each call creates a new dialog and points markerDialog, tv_information, rv_busRoute and
        // busRoutePlateAdapter at its views, so update and doDistanceGet write to the newest one.
        markerDialog = new AlertDialog.Builder(BusMapActivity.this).create();
        markerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        markerDialog.show();
        View view = View.inflate(BusMapActivity.this, R.layout.dialog_transport_marker, null);
        markerDialog.setContentView(view);
        ImageView img_star = view.findViewById(R.id.img_star);
        ConstraintLayout cl_stationInfo = view.findViewById(R.id.cl_stationInfo);
        TextView tv_station = view.findViewById(R.id.tv_station);
        TextView tv_address = view.findViewById(R.id.tv_address);
        tv_information = view.findViewById(R.id.tv_information);
        rv_busRoute = view.findViewById(R.id.rv_busRoute);
        rv_busRoute.setLayoutManager(new GridLayoutManager(this, 4));
        busRoutePlateAdapter = new BusRoutePlateAdapter(busRouteInfoList);
        rv_busRoute.setAdapter(busRoutePlateAdapter);
        TextView tv_originStation = view.findViewById(R.id.tv_originStation);
        TextView tv_destinationStation = view.findViewById(R.id.tv_destinationStation);
        TextView tv_go = view.findViewById(R.id.tv_go);
        tv_station.setText((language.contains("zh")) ? bus.name : bus.nameEn);
        tv_address.setText(bus.address);
        // bus_Station holds the stop last handled by onClusterItemClick, which updates it only
        // after this call; when the positions match, the values already in tv_distance and
        // tv_predict are reused, otherwise placeholders stay until doDistanceGet answers.
        if (bus_Station != null && (bus.getPosition().latitude == bus_Station.latitude && bus.getPosition().longitude == bus_Station.longitude)) {
            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, tv_distance.getText().toString(), tv_predict.getText().toString())));
        } else {
            tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, getString(R.string.estimating), getString(R.string.estimating))));
        } //if there is no data, show estimating message.
        img_star.setVisibility(View.INVISIBLE);
        if (bus.address == null) {
            tv_address.setVisibility(View.GONE);
        }
        // Route plates are requested here and filled in by update.
        doStationBusRouteInfo(bus.stationID, bus.type, bus.region);
        cl_stationInfo.setOnClickListener(v -> {
            markerDialog.cancel();
            closeWindows();
            switchToBusStationRouteListFragment((language.contains("zh")) ? bus.name : bus.nameEn, bus.stationID, bus.type, bus.region);
        });
        // Single taps on the route grid act like a tap on the station header, which opens the
        // route list for this stop.
        rv_busRoute.setOnTouchListener(new RecyclerViewOnTouchListener(this,
                new RecyclerViewOnTouchListener.OnClickListener() {
                    @Override
                    public void onClick(int x, int y) {
                        cl_stationInfo.performClick();
                    }

                    @Override
                    public void onDoubleClick() {
                    }
                }));
        // Choosing the stop as origin or destination fills that trip end in place, sets a default
        // departure time if none is shown and opens the route-search panel.
        tv_originStation.setOnClickListener(v -> {
            markerDialog.cancel();
            startPoint.address = bus.name;
            startPoint.address_En = bus.nameEn;
            startPoint.lat = bus.getPosition().latitude;
            startPoint.lng = bus.getPosition().longitude;
            postViewStartAddr.setText((language.contains("zh")) ? bus.name : bus.nameEn);
            if (startDate.length() <= 0) {
                setNowTime();
            }
            route_search_layout.setVisibility(View.VISIBLE);
        });
        tv_destinationStation.setOnClickListener(v -> {
            markerDialog.cancel();
            endPoint.address = bus.name;
            endPoint.address_En = bus.nameEn;
            endPoint.lat = bus.getPosition().latitude;
            endPoint.lng = bus.getPosition().longitude;
            postViewEndAddr.setText((language.contains("zh")) ? bus.name : bus.nameEn);
            if (startDate.length() <= 0) {
                setNowTime();
            }
            route_search_layout.setVisibility(View.VISIBLE);
        });
        // Sends only the stop's coordinates and transitMode 3 to TravelPlanningMapActivity.
        tv_go.setOnClickListener(v -> {
            markerDialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putDouble("endLat", bus.getPosition().latitude);
            bundle.putDouble("endLng", bus.getPosition().longitude);
            bundle.putInt("transitMode", 3);
            changeToTravelPlanningMapActivity(bundle);
        });
    }
    /**
     * Colours the first characters and the walking word of the distance text: 8 characters for the
     * form containing "Walk", 2 for the Chinese form. The input must be at least that long or
     * setSpan throws; text matching neither form is returned without colour.
     */
    private SpannableStringBuilder changeTextColor(String input) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(input);
        if (input.contains("Walk")) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), input.indexOf("Walk"), input.indexOf("Walk") + "Walk".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (input.contains("預計步行")) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), input.indexOf("預計步行"), input.indexOf("預計步行") + "預計步行".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }
    /**
     * Draws every single stop with the bitmap made from stopicon and leaves cluster drawing to the
     * default renderer. Its constructor reads mMap and mClusterManager, so it is created in
     * initMap after both are set.
     */
    private class BusRenderer extends DefaultClusterRenderer<Bus> {
        BusRenderer() {
            super(getApplicationContext(), mMap, mClusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Bus bus, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(BusMapActivity.this, stopicon)));
        }
        @Override
        protected void onBeforeClusterRendered(Cluster<Bus> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more stops is drawn as a cluster.
            return cluster.getSize() > 1;
        }
        @Override
        protected void onClusterRendered(Cluster<Bus> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
        }
        @Override
        protected void onClusterItemRendered(Bus bus, Marker marker) {
            super.onClusterItemRendered(bus, marker);
        }
    }

    // listener
    @Override
    public boolean onClusterItemClick(Bus bus) {
        closeWindows();
        nearstation_text.setVisibility(View.INVISIBLE);
        showMarkerDialog(bus);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(bus.getPosition()));
        // The walking distance is requested when no stop was tapped before or when both
        // coordinates differ from the previous stop's; otherwise the shown values are kept.
        // bus_Station is updated afterwards for the next comparison.
        if (bus_Station == null || (bus.getPosition().latitude != bus_Station.latitude && bus.getPosition().longitude != bus_Station.longitude)) {
            doDistanceGet((language.contains("zh")) ? bus.name : bus.nameEn, bus.getPosition());
        }
        bus_Station = bus.getPosition();
        return true;
    }
    private void setListen() {
        img_delete.setOnClickListener(v -> ed_routeSearch.setText(""));
        // The search button loads stops around the current camera centre.
        search.setOnClickListener(v -> searchBusStation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude));
        // Tapping the stop panel returns to the last tapped stop at zoom 20 and reloads its
        // surroundings; unlike searchBusStation, an empty area shows no toast and keeps the old
        // markers.
        subtitle_layout.setOnClickListener(v -> {
            if (bus_Station != null) {
                closeWindows();
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bus_Station, (float) 20));
                try {
                    Cursor cursor = DataManager.getInstance().getSQLiteDatabase()
                            .rawQuery("select * from stationBus where (lat BETWEEN " + (bus_Station.latitude - 0.05) + " AND " + (bus_Station.latitude + 0.05) + ") AND (lng BETWEEN " + (bus_Station.longitude - 0.05) + " AND " + (bus_Station.longitude + 0.05) + ")", null);
                    try {
                        if (cursor.getCount() > 0) {
                            mClusterManager.clearItems();
                            cursor.moveToFirst();
                            do {
                                mClusterManager.addItem(new Bus(new LatLng(cursor.getDouble(3), cursor.getDouble(4)), cursor.getString(0), cursor.getString(2), cursor.getInt(1), cursor.getInt(5), cursor.getString(6)));
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Throwable throwable) {
                        try {
                            throw throwable;
                        } catch (Throwable throwable2) {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable throwable3) {
                                    throwable.addSuppressed(throwable3);
                                }
                            }
                            throw throwable2;
                        }
                    }
                } finally {
                    mClusterManager.cluster();
                }
            }
        });
        mylocation_btn.setOnClickListener(v -> {
            // locationManager is assigned in the map callback before any station load, so it is
            // set once this listener exists. With the network provider off, DialogManager asks the
            // user to turn location on.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (myLocation != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 18.0f));
                } else {
                    Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogManager.getInstance().askLocation(BusMapActivity.this);
            }
        });
        routeSearchListen();
        // These empty listeners make the panels clickable, so taps on them are consumed and do not
        // reach the map beneath.
        route_search_layout.setOnClickListener(view -> {
        });
        cl_searchBar.setOnClickListener(view -> {
        });
        keyboard.setOnClickListener(view -> {
        });
    }
    private void routeSearchListen() {
        // Toggles the route-search panel and hides the name search; a default departure time is
        // filled in when none is shown.
        route_search.setOnClickListener(view -> {
            if (route_search_layout.getVisibility() == View.GONE) {
                if (startDate.length() <= 0) {
                    setNowTime();
                }
                ll_routeSearch.setVisibility(View.GONE);
                route_search_layout.setVisibility(View.VISIBLE);
            } else {
                route_search_layout.setVisibility(View.GONE);
            }
        });

        ll_startDate.setOnClickListener(view -> showDateSettingPicker());

        ll_startTime.setOnClickListener(view -> showTimeSettingPicker());

        // Opens the address picker for request 110 with point_mode naming the trip end; known
        // coordinates are passed so the picker can start there.
        postViewStartAddr.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("point_mode", "settingViewStartMap");
            bundle.putBoolean("Oversea", false);
            bundle.putString("address", postViewStartAddr.getText().toString());
            if (startPoint.lat != null && startPoint.lng != null) {
                bundle.putBoolean("isUsePosition", true);
                bundle.putDouble("startLat", startPoint.lat);
                bundle.putDouble("startLng", startPoint.lng);
            }
            Intent intent = new Intent(this, GetAddressMapActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 110);
        });
        postViewEndAddr.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("point_mode", "settingViewEndMap");
            bundle.putBoolean("Oversea", false);
            bundle.putString("address", postViewEndAddr.getText().toString());
            // The end picker passes its coordinates under the same startLat and startLng keys as
            // the start picker.
            if (endPoint.lat != null && endPoint.lng != null) {
                bundle.putBoolean("isUsePosition", true);
                bundle.putDouble("startLat", endPoint.lat);
                bundle.putDouble("startLng", endPoint.lng);
            }
            Intent intent = new Intent(this, GetAddressMapActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 110);
        });
        img_now.setOnClickListener(v -> {
            // Sets c to the current time, without the five-minute offset that setNowTime adds.
            c.setTimeInMillis(System.currentTimeMillis());
            startDate.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
            starTime.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        });
        // Swaps the shown texts and the Point references together, so each Point stays with its
        // text.
        img_addressExchange.setOnClickListener(v -> {
            String tmp = postViewStartAddr.getText().toString();
            postViewStartAddr.setText(postViewEndAddr.getText());
            postViewEndAddr.setText(tmp);
            Point tmp2 = startPoint;
            startPoint = endPoint;
            endPoint = tmp2;
        });
        // Favourites and history both require a signed-in user and at least one record.
        love_btn.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                if (routeSearchLoveList.size() == 0) {
                    DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
                } else {
                    showLoveDialog();
                }
            }
        });
        history_btn.setOnClickListener(v -> {
            if (userID.equals("")) {
                changeToLoginFragment();
            } else {
                if (routeSearchHistoryList.size() == 0) {
                    DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
                } else {
                    showHistoryDialog();
                }
            }
        });
        route_search_btn.setOnClickListener(v -> {
            // Both ends must be filled and differ in their shown text before the preference dialog
            // opens.
            if (postViewStartAddr.getText().toString().length() > 0 && postViewEndAddr.getText().toString().length() > 0) {
                if (postViewStartAddr.getText().toString().equals(postViewEndAddr.getText().toString())) {
                    Toast.makeText(BusMapActivity.this, getString(R.string.station_repeat), Toast.LENGTH_LONG).show();
                } else {
                    showPreferenceDialog();
                }
            } else {
                Toast.makeText(BusMapActivity.this, getString(R.string.station_select_enter), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Starts the departure five minutes from now and writes it as year/month/day and zero-padded
     * HH:mm, raising Calendar's 0-based month by one. Example: 23:58 becomes 00:03 of the next
     * day.
     */
    private void setNowTime() {
        c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        startDate.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
        starTime.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }
    /**
     * The picker allows today through 55 days ahead. A shown date is read back by splitting the
     * text at its first and last slash and lowering the month by one for the 0-based picker; the
     * listener changes only the date in c and keeps its time.
     */
    private void showDateSettingPicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener onDateSetListener = (view1, year, monthOfYear, dayOfMonth) -> {
            c.set(year, monthOfYear, dayOfMonth);
            startDate.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
            startDate.clearAnimation();
        };
        DatePickerDialog datePickerDialog;
        if (startDate.getText().equals("")) {
            datePickerDialog = new DatePickerDialog(BusMapActivity.this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
        } else {
            String current_year = startDate.getText().toString().substring(0, startDate.getText().toString().indexOf("/"));
            String current_month = startDate.getText().toString().substring(startDate.getText().toString().indexOf("/") + 1, startDate.getText().toString().lastIndexOf("/"));
            String current_day = startDate.getText().toString().substring(startDate.getText().toString().lastIndexOf("/") + 1);
            datePickerDialog = new DatePickerDialog(BusMapActivity.this, onDateSetListener, Integer.valueOf(current_year), Integer.valueOf(current_month) - 1, Integer.valueOf(current_day));
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
        }
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // calendar is advanced only after the minimum is set, so the same object yields both
        // limits.
        calendar.add(Calendar.DATE, 55);
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }
    /**
     * Opens a 24-hour picker at the shown HH:mm, split at the colon; the listener changes only
     * hour and minute in c and keeps its date.
     */
    private void showTimeSettingPicker() {
        Calendar calendar = Calendar.getInstance();
        final TimePickerDialog timePickerDialog;
        TimePickerDialog.OnTimeSetListener onTimeSetListener = (view1, hourOfDay, minute) -> {
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
            starTime.setText(String.format("%02d:%02d", hourOfDay, minute));
            starTime.clearAnimation();
        };
        if (starTime.getText().equals("")) {
            timePickerDialog = new TimePickerDialog(BusMapActivity.this, onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        } else {
            String current_hour = starTime.getText().toString().substring(0, starTime.getText().toString().indexOf(":"));
            String current_minute = starTime.getText().toString().substring(starTime.getText().toString().lastIndexOf(":") + 1);
            timePickerDialog = new TimePickerDialog(BusMapActivity.this, onTimeSetListener, Integer.valueOf(current_hour), Integer.valueOf(current_minute), true);
        }
        timePickerDialog.show();
    }
    /**
     * Lists the favourite records in a dialog. setAdaperListener is called on the adapter class,
     * so the delete handler is installed again each time a record dialog opens. A delete asks for
     * confirmation, sends mode 4 and removes the row locally, closing the dialog once the list is
     * empty.
     */
    private void showLoveDialog() {
        Dialog alertDialog = new Dialog(BusMapActivity.this, R.style.mydialogstyle);
        View view = View.inflate(BusMapActivity.this, R.layout.order_post_history_dialog, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.favorite_route));
        alertDialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        alertDialog.show();
        alertDialog.setContentView(view);
        ListView listView = view.findViewById(R.id.listView);
        transportRouteRecordLoveAdapter = new TransportRouteRecordAdapter(BusMapActivity.this, routeSearchLoveList);
        listView.setAdapter(transportRouteRecordLoveAdapter);

        TransportRouteRecordAdapter.setAdaperListener(position ->
                DialogManager.getInstance().showMessage(BusMapActivity.this, getString(R.string.favorite_delete_msg), true).setOnClickListener(v -> {
                    doRouteRecordUpdate(4, routeSearchLoveList.get(position).region,routeSearchLoveList.get(position).startPoint,routeSearchLoveList.get(position).endPoint);
                    routeSearchLoveList.remove(position);
                    transportRouteRecordLoveAdapter.notifyDataSetChanged();
                    DialogManager.getInstance().cancelDialog();
                    if (routeSearchLoveList.size() <= 0) {
                        alertDialog.cancel();
                    }
                }));
        view.findViewById(R.id.btn_ok).setOnClickListener(
                v -> {
                    // OK copies the first checked record into both trip ends; in a non-Chinese
                    // language the English address is shown when it is non-empty. Fields are
                    // assigned one by one, so startPoint and endPoint keep their identity.
                    for (RouteRecordRes.Result loveRecord : routeSearchLoveList) {
                        if (loveRecord.check) {
                            if (language.contains("zh")) {
                                postViewStartAddr.setText(loveRecord.startPoint.address);
                            } else if (loveRecord.startPoint.address_En == null || loveRecord.startPoint.address_En.length() <= 0) {
                                postViewStartAddr.setText(loveRecord.startPoint.address);
                            } else {
                                postViewStartAddr.setText(loveRecord.startPoint.address_En);
                            }
                            startPoint.address = loveRecord.startPoint.address;
                            startPoint.address_En = loveRecord.startPoint.address_En;
                            startPoint.lat = loveRecord.startPoint.lat;
                            startPoint.lng = loveRecord.startPoint.lng;
                            if (language.contains("zh")) {
                                postViewEndAddr.setText(loveRecord.endPoint.address);
                            } else if (loveRecord.endPoint.address_En == null || loveRecord.endPoint.address_En.length() <= 0) {
                                postViewEndAddr.setText(loveRecord.endPoint.address);
                            } else {
                                postViewEndAddr.setText(loveRecord.endPoint.address_En);
                            }
                            endPoint.address = loveRecord.endPoint.address;
                            endPoint.address_En = loveRecord.endPoint.address_En;
                            endPoint.lat = loveRecord.endPoint.lat;
                            endPoint.lng = loveRecord.endPoint.lng;
                            break;
                        }
                    }
                    alertDialog.cancel();
                }
        );
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> alertDialog.cancel());
    }
    /**
     * Same as the favourites dialog, except a delete sends mode 2 at once without confirmation.
     */
    private void showHistoryDialog() {
        Dialog alertDialog = new Dialog(BusMapActivity.this, R.style.mydialogstyle);
        View view = View.inflate(BusMapActivity.this, R.layout.order_post_history_dialog, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.historical_record));
        alertDialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        alertDialog.show();
        alertDialog.setContentView(view);
        ListView listView = view.findViewById(R.id.listView);
        transportRouteRecordHistoryAdapter = new TransportRouteRecordAdapter(BusMapActivity.this, routeSearchHistoryList);
        listView.setAdapter(transportRouteRecordHistoryAdapter);

        TransportRouteRecordAdapter.setAdaperListener(position -> {
            doRouteRecordUpdate(2, routeSearchHistoryList.get(position).region,routeSearchHistoryList.get(position).startPoint, routeSearchHistoryList.get(position).endPoint);
            routeSearchHistoryList.remove(position);
            transportRouteRecordHistoryAdapter.notifyDataSetChanged();
            if (routeSearchHistoryList.size() <= 0) {
                alertDialog.cancel();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(
                v -> {
                    for (RouteRecordRes.Result historyRecord : routeSearchHistoryList) {
                        if (historyRecord.check) {
                            if (language.contains("zh")) {
                                postViewStartAddr.setText(historyRecord.startPoint.address);
                            } else if (historyRecord.startPoint.address_En == null || historyRecord.startPoint.address_En.length() <= 0) {
                                postViewStartAddr.setText(historyRecord.startPoint.address);
                            } else {
                                postViewStartAddr.setText(historyRecord.startPoint.address_En);
                            }
                            startPoint.address = historyRecord.startPoint.address;
                            startPoint.address_En = historyRecord.startPoint.address_En;
                            startPoint.lat = historyRecord.startPoint.lat;
                            startPoint.lng = historyRecord.startPoint.lng;
                            if (language.contains("zh")) {
                                postViewEndAddr.setText(historyRecord.endPoint.address);
                            } else if (historyRecord.endPoint.address_En == null || historyRecord.endPoint.address_En.length() <= 0) {
                                postViewEndAddr.setText(historyRecord.endPoint.address);
                            } else {
                                postViewEndAddr.setText(historyRecord.endPoint.address_En);
                            }
                            endPoint.address = historyRecord.endPoint.address;
                            endPoint.address_En = historyRecord.endPoint.address_En;
                            endPoint.lat = historyRecord.endPoint.lat;
                            endPoint.lng = historyRecord.endPoint.lng;
                            break;
                        }
                    }
                    alertDialog.cancel();
                }
        );
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> alertDialog.cancel());
    }
    /**
     * Each of the three choices closes the dialog and starts the route search with preference 0, 1
     * or 2.
     */
    private void showPreferenceDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(BusMapActivity.this).create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
        View view = View.inflate(this, R.layout.transport_demand_dialog, null);
        alertDialog.setContentView(view);
        TextView route = view.findViewById(R.id.tv_route);
        TextView transfer = view.findViewById(R.id.tv_transfer);
        TextView walk = view.findViewById(R.id.tv_walk);

        route.setOnClickListener(v -> {
            alertDialog.cancel();
            changeToTransportRouteSearchFragment(0);
        });
        transfer.setOnClickListener(v -> {
            alertDialog.cancel();
            changeToTransportRouteSearchFragment(1);
        });
        walk.setOnClickListener(v -> {
            alertDialog.cancel();
            changeToTransportRouteSearchFragment(2);
        });
    }
    private void stationSearchListen() {
        // Opens or closes the route-name search. A visible keyboard_img marks keypad mode, so the
        // keypad is shown and the system keyboard hidden; otherwise the system keyboard is shown.
        // Closing hides both.
        station_search.setOnClickListener(view -> {
            if (ll_routeSearch.getVisibility() == View.GONE) {
                route_search_layout.setVisibility(View.GONE);
                ll_routeSearch.setVisibility(View.VISIBLE);
                ed_routeSearch.requestFocus();
                if (keyboard_img.getVisibility() == View.VISIBLE) {
                    keyboard_layout.setVisibility(View.VISIBLE);
                    hideKeyboard();
                } else {
                    keyboard_layout.setVisibility(View.GONE);
                    showKeyboard(ed_routeSearch);
                }
            } else {
                ll_routeSearch.setVisibility(View.GONE);
                keyboard_layout.setVisibility(View.GONE);
                hideKeyboard();
            }
        });
        keyboard.setOnClickListener(view -> {
        });
        // A tap on the field while no keypad is open brings back the input that the current mode
        // uses.
        ed_routeSearch.setOnClickListener(view -> {
            if (keyboard_layout.getVisibility() == View.GONE) {
                if (keyboard_img.getVisibility() == View.VISIBLE) {
                    hideKeyboard(ed_routeSearch);
                    keyboard_layout.setVisibility(View.VISIBLE);
                } else if (keyboard_img2.getVisibility() == View.VISIBLE) {
                    showKeyboard(ed_routeSearch);
                }
            }
        });
        setKeyboardListen();
    }
    private void setKeyboardListen() {
        // keyboard_img switches to the system keyboard and shows keyboard_img2; keyboard_img2
        // switches back to the keypad and moves the cursor to the end, where keypad keys edit.
        // Every keypad button shares mKeyboardListener.
        keyboard_img.setOnClickListener(v -> {
            keyboard_img2.setVisibility(View.VISIBLE);
            keyboard_img.setVisibility(View.GONE);
            showKeyboard(ed_routeSearch);
            keyboard_layout.setVisibility(View.GONE);
        });
        keyboard_img2.setOnClickListener(v -> {
            ed_routeSearch.setSelection(ed_routeSearch.length());
            keyboard_img.setVisibility(View.VISIBLE);
            keyboard_img2.setVisibility(View.GONE);
            hideKeyboard();
            keyboard_layout.setVisibility(View.VISIBLE);
        });
        item1.setOnClickListener(mKeyboardListener);
        item2.setOnClickListener(mKeyboardListener);
        item3.setOnClickListener(mKeyboardListener);
        item4.setOnClickListener(mKeyboardListener);
        item5.setOnClickListener(mKeyboardListener);
        item6.setOnClickListener(mKeyboardListener);
        item7.setOnClickListener(mKeyboardListener);
        btn_red.setOnClickListener(mKeyboardListener);
        btn_brown.setOnClickListener(mKeyboardListener);
        btn_green.setOnClickListener(mKeyboardListener);
        btn_line.setOnClickListener(mKeyboardListener);
        btn_blue.setOnClickListener(mKeyboardListener);
        btn_orange.setOnClickListener(mKeyboardListener);
        btn_citizen.setOnClickListener(mKeyboardListener);
        btn_night.setOnClickListener(mKeyboardListener);
        btn_one.setOnClickListener(mKeyboardListener);
        btn_four.setOnClickListener(mKeyboardListener);
        btn_seven.setOnClickListener(mKeyboardListener);
        btn_f.setOnClickListener(mKeyboardListener);
        btn_two.setOnClickListener(mKeyboardListener);
        btn_five.setOnClickListener(mKeyboardListener);
        btn_eight.setOnClickListener(mKeyboardListener);
        btn_zero.setOnClickListener(mKeyboardListener);
        btn_three.setOnClickListener(mKeyboardListener);
        btn_six.setOnClickListener(mKeyboardListener);
        btn_nine.setOnClickListener(mKeyboardListener);
        btn_delete.setOnClickListener(mKeyboardListener);
        // A long press clears the field; returning false lets the normal click follow, which
        // changes nothing on empty text.
        btn_delete.setOnLongClickListener(v -> {
            ed_routeSearch.setText("");
            ed_routeSearch.setSelection(ed_routeSearch.getText().length());
            return false;
        });

    }

    // hide
    private void closeWindows() {
        // Hides the route-search panel, the name search and the keypad, and dismisses the system
        // keyboard, before a map move, dialog or fragment switch.
        if (route_search_layout.getVisibility() == View.VISIBLE) {
            route_search_layout.setVisibility(View.GONE);
        }
        if (ll_routeSearch.getVisibility() == View.VISIBLE) {
            ll_routeSearch.setVisibility(View.GONE);
        }
        if (keyboard_layout.getVisibility() == View.VISIBLE) {
            keyboard_layout.setVisibility(View.GONE);
        }
        hideKeyboard(ed_routeSearch);
    }

    // fragment_back
    @Override
    public void onDestroy() {
        // Turns off the location layer, clears the map, dismisses the stop dialog so its window is
        // not leaked, and stops the location updates started in onCreate and onResume.
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }
        if (markerDialog != null) {
            markerDialog.dismiss();
        }
        LocationGetManager.getInstance().stopMyLocationGet();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: a stacked fragment, then the keypad, the name search
        // and the route-search panel, and last it asks before leaving. After popBackStack the
        // count still includes the popped entry, so 1 means the map screen is back and the action
        // bar is reset.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            if (fm.getBackStackEntryCount() == 1) {
                setActionBar();
            }
        } else if (keyboard_layout.getVisibility() == View.VISIBLE) {
            keyboard_layout.setVisibility(View.GONE);
        } else if (ll_routeSearch.getVisibility() == View.VISIBLE) {
            ll_routeSearch.setVisibility(View.GONE);
        } else if (route_search_layout.getVisibility() == View.VISIBLE) {
            route_search_layout.setVisibility(View.GONE);
        } else if ((fm.getBackStackEntryCount()) < 1) {
            DialogManager.getInstance().showMessage(this, getString(R.string.leave_bus_msg), true).setOnClickListener(v2 -> {
                DialogManager.getInstance().cancelDialog();
                if (getIntent() != null && getIntent().getExtras() != null) {
                    SwitchFragmentManager.adapterFragment(0);
                }
                finish();
            });
        }
    }
}

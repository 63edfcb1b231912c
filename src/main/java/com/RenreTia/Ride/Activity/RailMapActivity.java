/*
 * Shows the type 3 and type 4 rail networks as station markers and lines on a map, estimates the
 * walk to a chosen or nearest station, and collects origin, destination and time for a route
 * search. Station data and saved records arrive through DataManager, which it observes; update()
 * builds markers and lists, then enables gestures and the remaining listeners. The flag direction
 * picks the visible network, and changeTransportation, findNearestMarker and doDistanceGet run in
 * that order when it changes. Marker titles join Chinese name, address and English name with
 * commas, and snippets join type, region and station ID the same way.
 */
package com.RenreTia.Ride.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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

import com.RenreTia.Ride.Adapter.Transport.Rail.RailRouteSearchStationAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.RailStationSearchAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.RailStationSearchDialogAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportDialogCenterAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportRouteRecordAdapter;
import com.RenreTia.Ride.DataType.DistanceMatrixRes;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordReq;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordRes;
import com.RenreTia.Ride.DataType.RouteRecord.RouteRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationTrain.Station;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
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
import com.RenreTia.Ride.Tools.Transport.ListViewHeightBasedOnChildren;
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
import com.google.maps.android.PolyUtil;
import com.google.maps.model.TravelMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes DataManager for station, station record and route record responses, and handles clicks
 * on the map markers it creates. onMarkerClick returns true, so the map's own marker handling does
 * not run after it.
 */
public class RailMapActivity extends BaseActivity implements Observer, GoogleMap.OnMarkerClickListener {
    //Object
    private MapFragment mFragment;
    /**
     * Null until the getMapAsync callback in onCreate runs, so code that can run earlier, such as
     * onActivityResult and the location callback in onResume, checks it first.
     */
    private GoogleMap mMap;
    /**
     * One marker per station from the last StationTrainRes. The first character of each snippet, 3
     * or 4, is the filter that findNearestMarker and changeTransportation use to pick the visible
     * network.
     */
    private ArrayList<Marker> markerArrayList = new ArrayList<>();
    /**
     * The 18 lines drawn for type 3, shown or hidden together; the single type 4 line is kept
     * apart in railPolyline so it can take the opposite visibility.
     */
    private ArrayList<Polyline> polylineArrayList = new ArrayList<>();
    /**
     * Saved favourite routes, replaced from any RouteRecordRes of type 3 whose mode is not 1; the
     * love dialog removes entries from it in place when one is deleted.
     */
    private ArrayList<RouteRecordRes.Result> routeSearchLoveList = new ArrayList<>();
    /**
     * Route history, replaced from RouteRecordRes of type 3 and mode 1; the history dialog removes
     * entries in place.
     */
    private ArrayList<RouteRecordRes.Result> routeSearchHistoryList = new ArrayList<>();
    /**
     * Nearby stations of both types from mode 1, limit 20 station records, sorted by distance
     * after each answer; the searchable station dialog starts from a copy of it.
     */
    private ArrayList<Station> stationSearchDefault = new ArrayList<>();
    /**
     * Nearby type 3 stations. The expandable list shows this list object itself, not a copy,
     * whenever the search field is empty and type 3 is shown.
     */
    private ArrayList<Station> nearTrainStationSearchList = new ArrayList<Station>();
    /**
     * Nearby type 4 stations, shown the same way while direction is true.
     */
    private ArrayList<Station> nearRailStationSearchList = new ArrayList<Station>();
    /**
     * Every station from StationTrainRes with its type filled in; the text filter in
     * showStationSearchDialog searches this list.
     */
    private ArrayList<Station> stationSearchList= new ArrayList<>();
    /**
     * Rebuilt on each showStationDialog call; its click handler indexes into it by position, so
     * its order must match what stationAdapter shows.
     */
    private ArrayList<Station> stationList;
    /**
     * Group keys (3 or 4) of the expandable list. The adapter was built with this list and
     * stationChild, so both are cleared and refilled in place; assigning new objects would leave
     * the adapter on the old ones.
     */
    private List<Integer> listHeader= new ArrayList<>();
    private SparseArray<java.util.List<Station>> stationChild = new SparseArray<>();//標題子項
    /**
     * Chinese names of favourite stations, compared with the part of a marker title before the
     * first comma.
     */
    private ArrayList<String> loveStationList = new ArrayList<>();

    /**
     * Adapters for the saved route dialogs, built anew each time one of those dialogs opens.
     */
    private TransportRouteRecordAdapter routeRecordLoveAdapter;
    private TransportRouteRecordAdapter routeRecordHistoryAdapter;
    /**
     * Nearby-station list adapter, built on listHeader and stationChild in initStationList.
     */
    private RailStationSearchAdapter railStationSearchAdapter;
    /**
     * Region list adapter, only set in the type 3 case of showStationDialog.
     */
    private TransportDialogCenterAdapter routeSearchAdapter;
    /**
     * Adapter over stationList in showStationDialog.
     */
    private RailRouteSearchStationAdapter stationAdapter;
    /**
     * Place autocomplete results; doPlacesGet clears and refills it on each answer.
     */
    private ArrayAdapter<String> placeAdapter;

    /**
     * The one type 4 line; after a network switch it is shown exactly when direction is true.
     */
    private Polyline railPolyline;
    /**
     * The station the bottom bar currently describes. findNearestMarker, list selections and
     * marker clicks set it, and a place-marker click sets it to the place marker.
     */
    private Marker station_marker;
    /**
     * The marker currently carrying the nearest badge drawn by changeMarkerIcon; findNearestMarker
     * restores its plain icon before choosing another.
     */
    private Marker nearestMarker=null;
    /**
     * Latest station dialog; while it is showing, a finished distance request writes its result
     * into that dialog's tv_information.
     */
    private AlertDialog markerDialog;
    /**
     * Latest place dialog; its actions are bound in setPlaceDialog and it is dismissed in
     * onDestroy.
     */
    private AlertDialog placeDialog;

    /**
     * Departure date and time for the route search. setNowTime first creates it; the date and time
     * pickers then change it field by field.
     */
    private Calendar c;
    /**
     * The single marker for a searched place; null until a place is geocoded, and removed again on
     * a network switch or a tap on my-location.
     */
    private Marker place_marker;
    /**
     * Position of a station picked explicitly; once set, the first location fix no longer moves
     * the camera or picks the nearest station.
     */
    private LatLng stationLatLng;
    /**
     * Last station data; showStationDialog reads its results, so it is only used after update()
     * has stored it.
     */
    private StationTrainRes stationTrainRes;
    /**
     * Position of the station nearest to a searched place, passed on by the place dialog's station
     * info action.
     */
    private LatLng nearbyLatLng;
    /**
     * Latest fix from LocationGetManager; null until the first one arrives, which several methods
     * check before using it.
     */
    private Location myLocation;

    //String
    private String language;
    /**
     * Distance and time text saved when a searched place's estimate arrives; showPlaceDialog
     * copies them back into the bottom bar.
     */
    private String distance;
    private String predict;
    /**
     * Text that was geocoded for the place marker; showPlaceDialog shows it as the address.
     */
    private String place;
    private String userID="";
    /**
     * Full estimate sentence for the place dialog, built in the distance callback while
     * isSearchPlace is true; null until then.
     */
    private String placeInfo;

    //ConstraintLayout
    private ConstraintLayout cl_stationInfo;

    //LinearLayout
    private LinearLayout loveLayout;
    private LinearLayout historyLayout;
    private LinearLayout ll_stationSearch;
    private LinearLayout subtitleLayout;
    private LinearLayout route_search;
    private LinearLayout station_search;
    private LinearLayout ll_location;
    private LinearLayout ll_distance;
    private LinearLayout ll_predict;
    private LinearLayout ll_stationSearchBar;
    private LinearLayout routeSearchLayout;
    private LinearLayout searchLayout;

    //TextView
    private TextView tv_startAddress;
    private TextView tv_endAddress;
    private TextView tv_distance;
    private TextView tv_predict;
    private TextView dateText;
    private TextView timeText;
    private TextView tv_go;
    /**
     * Estimate line of whichever station or place dialog was built last; doDistanceGet and both
     * dialog builders write to it.
     */
    private TextView tv_information;
    private TextView tv_nearestStation;
    private TextView station_text;
    private TextView tv_stationInfo;
    private TextView tv_originStation;
    private TextView tv_destinationStation;

    //ImageView
    private ImageView img_THSRStart;
    private ImageView img_THSREnd;
    private ImageView img_TRAStart;
    private ImageView img_TRAEnd;
    private ImageView img_now;
    private ImageView change_btn;
    private ImageView trainImg;
    private ImageView railImg;
    private ImageView img_delete;

    //ListView
    private ListView lv_placeSearch;

    //ExpandableListView
    private ExpandableListView expandableListView;

    //View
    private View view_noStation;

    //boolean
    private boolean first;
    /**
     * False shows the type 3 network, true shows type 4. onCreate sets it from type, and only
     * changeTransportation flips it afterwards.
     */
    private boolean direction;
    /**
     * When true, the next camera move skips closeWindows and only clears the flag, so a move
     * caused by a selection keeps open panels open.
     */
    private boolean isSelectList=false;
    private boolean isLove=false;
    /**
     * Set before a searched place is geocoded; findNearestMarker then copies the nearest station
     * into place_marker, and the next distance result stores placeInfo and clears the flag.
     */
    private boolean isSearchPlace=false;
    /**
     * Whether the route's start and end are type 3 stations; changeToRailRouteSearchFragment turns
     * the pair into the route type.
     */
    private boolean isTRAStart=true;
    private boolean isTRAEnd=true;

    //int
    private int type=3;
    /**
     * Line width in pixels, set in onCreate to a 25th of the screen width; for example a 1080
     * pixel wide screen gives 43.
     */
    private int lineWidth=50;

    //Double
    private double lat=0;
    private double lng=0;

    //EditText
    private EditText ed_placeSearch;

    //Manager
    private LocationManager locationMgr;

    //Point
    private Point startPoint=new Point();
    private Point endPoint=new Point();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 100 && resultCode == 100){
            Bundle bundle = data.getExtras();
            if(bundle!=null) {
                tv_distance.setText(bundle.getString("distance", ""));
                tv_predict.setText(bundle.getString("predict", ""));
                // Missing coordinates default to 0, which would place the station and camera at
                // (0,0).
                stationLatLng=new LatLng(bundle.getDouble("lat"),bundle.getDouble("lng"));
                String name=bundle.getString("stationName","");
                String nameEn=bundle.getString("stationNameEn","");
                // A name containing 高鐵 selects type 4; type itself only affects markers and lines
                // that have not been created yet.
                if(name.contains("高鐵")) {
                    type=4;
                }
                // true switches to the type 4 network if it is not already shown; the false second
                // argument means a real switch rather than a list refresh.
                changeTransportation(name.contains("高鐵"),false);
                // The name is chosen by language: Chinese when the language string contains zh,
                // else English.
                doDistanceGet(language.contains("zh") ? name : nameEn,stationLatLng);
                if(mMap!=null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15f));
                }
            }
        }
    }

    /**
     * The layout and views must exist before the list setup, and all map work waits for
     * getMapAsync; station data itself is requested only after the map has loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rail_map);

        // The loading dialog stays up until the station data reaches update(), which cancels it.
        DialogManager.getInstance().showLoading(this);
        // java.util.Observable ignores an observer already registered, so the repeated addObserver
        // calls here, in onStart, in onResume and in the location callbacks, do not add duplicates.
        // onPause removes it again.
        DataManager.getInstance().addObserver(this);
        lineWidth=getResources().getDisplayMetrics().widthPixels/25;

        try {
            // Any failure reading the preference falls back to zh; elsewhere the value is only
            // tested with contains("zh").
            language = DataManager.getInstance().getSP().getLanguage();
        }catch (Exception e){
            language="zh";
        }

        // Asks for the favourite stations (mode 2, limit 0); myLocation is still null here, so
        // (0,0) is sent as the location. The answer fills loveStationList in update().
        doStationRecord(3,2,0);

        setActionBar();
        // findView must run before initStationList and initPlaceList, which use the views it
        // assigns.
        findView();
        initStationList();
        initPlaceList();
      
        // Extras are optional; without them type stays 3 and lat and lng stay 0.
        if(getIntent()!=null&&getIntent().getExtras()!=null){
            type=getIntent().getExtras().getInt("type",3);
            lat=getIntent().getExtras().getDouble("Lat",0);
            lng=getIntent().getExtras().getDouble("Lng",0);
        }
        // Any type other than 3 starts on the type 4 network.
        direction=type!=3;
        // The two icons show which network is selected; changeTransportation swaps them later.
        trainImg.setImageResource(type==3 ? R.drawable.transport_train2 : R.drawable.transport_train3);
        railImg.setImageResource(type==4 ? R.drawable.transport_high_rail : R.drawable.transport_high_rail2);

        // Resets the departure to the current time (setNowTime adds five minutes, this does not)
        // and updates both fields.
        img_now.setOnClickListener(v -> {
            c.setTimeInMillis(System.currentTimeMillis());
            dateText.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
            timeText.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        });

        // Everything that needs the map waits for this callback: map setup, location handling and
        // the station data request.
        mFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            initMap();
            // Used later by the my-location button to check that the network provider is on.
            locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            //取得定位資訊
            LocationGetManager.getInstance().startMyLocationGet(this, location -> {
                myLocation=location;
                // first is never reset, so this block runs once per activity, either here or in
                // the matching callback from onResume, whichever gets a fix first while mMap is
                // set.
                if (!first) {
                    first = true;
                    DataManager.getInstance().addObserver(this);
                    // Only when nothing was picked yet: the camera goes to the user at zoom 12 if
                    // the intent gave no position.
                    if (stationLatLng==null) {
                        if (lat == 0&&lng == 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 12));
                        }
                        if (station_text.getText().equals(getString(R.string.station_select_enter))) {//如沒有輸入站名
                            // If markers already exist, the nearest station is badged now;
                            // otherwise update() does it when the station data arrives.
                            if (markerArrayList.size()>0)findNearestMarker(myLocation.getLatitude(),myLocation.getLongitude(),true,false);
                        }
                    }
                    // With the position known, the 20 nearest stations of each type are requested;
                    // their answers fill the nearby lists and the dialog defaults.
                    doStationRecord(3,1,20);
                    doStationRecord(4,1,20);
                }
            });

            // Station data is requested only after the map has loaded; a false return from
            // getLocalData leads to updateStationTrainData, and the data then reaches update() as
            // a StationTrainRes.
            mMap.setOnMapLoadedCallback(() -> {
                //拿取火車站資訊
                if (!DataManager.getInstance().getLocalData(StationTrainRes.class)) doStationTrain();
            });
        });
    }

    /**
     * Sets the title and the two toolbar buttons; it is called again when the fragment back stack
     * empties so the title returns.
     */
    private void setActionBar() {
        setTitle(getString(R.string.personal_rail));
        setBack(true).setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count read right after it still includes the
            // popped entry; count - 1 < 1 therefore means the stack will be empty.
            if (fm.getBackStackEntryCount() >= 1) {
                fm.popBackStack();
                if (fm.getBackStackEntryCount() - 1 < 1) setActionBar();
            } else {
                // With no fragment open, back asks for confirmation and the activity finishes only
                // after the user accepts.
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_train_msg), true).setOnClickListener(v1 -> {
                    finish();
                    DialogManager.getInstance().cancelDialog();
                });
            }
        });
        // Favourite stations need a user ID; without one, the login screen opens instead.
        setButton(2, R.drawable.transport_star_icon).setOnClickListener(v -> {
            if (DataManager.getInstance().getUserId().equals("")) {
               changeToLoginFragment();
            }else {
                closeWindows();
                switchToLoveStationFragment();
            }
        });
    }

    /**
     * mFragment comes from the framework fragment manager because MapFragment is an android.app
     * fragment; the other views come from the activity layout.
     */
    private void findView() {
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);//取的地圖
        tv_startAddress=findViewById(R.id.tv_startAddress);
        tv_endAddress=findViewById(R.id.tv_endAddress);
        dateText=findViewById(R.id.dateText);
        timeText=findViewById(R.id.timeText);
        tv_nearestStation=findViewById(R.id.tv_nearestStation);
        station_text=findViewById(R.id.station_text);
        tv_distance=findViewById(R.id.tv_distance);
        tv_predict=findViewById(R.id.tv_predict);
        img_now=findViewById(R.id.img_now);
        img_TRAStart=findViewById(R.id.img_TRAStart);
        img_THSRStart=findViewById(R.id.img_THSRStart);
        img_TRAEnd=findViewById(R.id.img_TRAEnd);
        img_THSREnd=findViewById(R.id.img_THSREnd);
        change_btn=findViewById(R.id.change_btn);
        railImg=findViewById(R.id.railImg);
        trainImg=findViewById(R.id.trainImg);
        img_delete=findViewById(R.id.img_delete);
        routeSearchLayout=findViewById(R.id.routeSearchLayout);
        loveLayout=findViewById(R.id.loveLayout);
        historyLayout=findViewById(R.id.historyLayout);
        searchLayout=findViewById(R.id.searchLayout);
        ll_stationSearch=findViewById(R.id.ll_stationSearch);

        subtitleLayout=findViewById(R.id.subtitleLayout);
        ll_distance=findViewById(R.id.ll_distance);
        ll_predict=findViewById(R.id.ll_predict);

        route_search=findViewById(R.id.route_search);
        station_search=findViewById(R.id.station_search);
        ll_location=findViewById(R.id.ll_location);
        ll_stationSearchBar=findViewById(R.id.ll_stationSearchBar);

        ed_placeSearch=findViewById(R.id.ed_placeSearch);
        expandableListView=findViewById(R.id.expandableListView);
        lv_placeSearch=findViewById(R.id.lv_placeSearch);
    }

    /**
     * Gestures stay off here; update() turns them on after the station markers are added. Marker
     * clicks go to onMarkerClick.
     */
    private void initMap(){
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setOnMarkerClickListener(this);
        // Any camera move closes the open panel, except a move that follows a list selection,
        // where isSelectList is cleared instead.
        mMap.setOnCameraMoveListener(() -> {
            if(!isSelectList) closeWindows();
            else isSelectList=false;
        });
        // Tapping the map also closes the open panel. After that, if either intent coordinate is 0
        // the camera starts at a fixed default position at zoom 15, otherwise at the intent's
        // position.
        mMap.setOnMapClickListener(latLng -> closeWindows());
        //UI初始
        if (lat==0||lng==0)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.047503,121.517047), 15));
        else mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 15));
    }

    private void initStationList() {
        // The adapter keeps listHeader and stationChild; later code refills these objects and
        // calls notifyDataSetChanged.
        railStationSearchAdapter =new RailStationSearchAdapter(listHeader,stationChild);
        expandableListView.setAdapter(railStationSearchAdapter);
        // Sizes the list to its content; called again after each refill.
        ListViewHeightBasedOnChildren.setHeight(expandableListView);//動態設置listView的高度
    }

    private void initPlaceList(){
        // The header takes list position 0, so a tapped position i maps to adapter item i - 1.
        StationSearchHeader view = new StationSearchHeader(this);
        lv_placeSearch.addHeaderView(view);
        view.tv_title.setText(getString(R.string.address_search_results));
        placeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv_placeSearch.setAdapter(placeAdapter);
        lv_placeSearch.setOnItemClickListener((adapterView, view1, i, l) -> {
            // Position 0 (the header) and the no-results row are ignored.
            if (i > 0 && !placeAdapter.getItem(i-1).equals(getString(R.string.no_results))) {
                ll_stationSearch.setVisibility(View.GONE);
                hideKeyboard(ed_placeSearch);

                // Set before geocoding so findNearestMarker and the distance callback treat the
                // result as a searched place.
                isSearchPlace=true;
                doLocationGet(placeAdapter.getItem(i-1));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
        if(!DataManager.getInstance().getUserId().equals("")) {
            if(!DataManager.getInstance().getRouteRecord(3,1)) doRouteRecord(1);
            if(!DataManager.getInstance().getRouteRecord(3,2)) doRouteRecord(2);
        }
    }

    @Override
    protected void onResume() {
        // Re-registers because onPause removed the observer, then restarts location updates on
        // every resume.
        super.onResume();
        DataManager.getInstance().addObserver(this);
        //紀錄定位資訊
        LocationGetManager.getInstance().startMyLocationGet(this, location -> {
            myLocation=location;
            // This shares first with the callback in onCreate and also needs mMap, so the block
            // runs at most once per activity.
            if (!first&&mMap!=null) { //需手機取得定位後
                first = true;
                DataManager.getInstance().addObserver(this);
                if (stationLatLng==null) {
                    if (lat == 0&&lng == 0) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 12));
                    }
                    if (station_text.getText().equals(getString(R.string.station_select_enter))) {//如沒有輸入站名
                        if (markerArrayList.size()>0)findNearestMarker(myLocation.getLatitude(),myLocation.getLongitude(),true,false);
                    }
                }
                doStationRecord(3,1,20);
                doStationRecord(4,1,20);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, DataManager responses do not reach update(); onStart and onResume register
        // again.
        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * Opens the favourite station fragment for type 3, passing the user's position only when a fix
     * exists.
     */
    private void switchToLoveStationFragment(){
        Bundle bundle=new Bundle();
        bundle.putInt("type", 3);
        if(myLocation!=null) {
            bundle.putDouble("Lat", myLocation.getLatitude());
            bundle.putDouble("Lng", myLocation.getLongitude());
        }
        switchTo(new TransportLoveStationFragment(),bundle);
    }

    /**
     * Sends the route query to the search screen. The route type is 3 when both ends are type 3, 4
     * when both are type 4, and -1 when they differ.
     */
    private void changeToRailRouteSearchFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.RailRouteSearchFragment);
        if(isTRAStart&&isTRAEnd) bundle.putInt("type", 3);
        else if(!isTRAStart&&!isTRAEnd) bundle.putInt("type", 4);
        else bundle.putInt("type", -1);
        bundle.putInt("year", c.get(Calendar.YEAR));
        // Calendar months start at 0, so 1 is added; for example month index 2 is sent as 3.
        bundle.putInt("month", c.get(Calendar.MONTH) + 1);
        bundle.putInt("day", c.get(Calendar.DAY_OF_MONTH));
        bundle.putInt("hour", c.get(Calendar.HOUR_OF_DAY));
        bundle.putInt("minute", c.get(Calendar.MINUTE));
        // Only the address fields are sent, not address_En or the coordinates.
        bundle.putString("startAddress",startPoint.address);
        bundle.putString("endAddress",endPoint.address);
        startActivity(new Intent(this, BNContentActivity.class).putExtra("Bundle", bundle));
    }

    /**
     * Opens the login screen inside BNContentActivity.
     */
    private void changeToLoginFragment(){
        Bundle bundle=new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);

        Intent intent = new Intent(this, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Request code 100 is the one onActivityResult accepts; REORDER_TO_FRONT brings an existing
     * StationMapActivity in the task to the front instead of starting another.
     */
    private void changeToStationMapActivity(Bundle bundle) {
        Intent i = new Intent(this, StationMapActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtras(bundle);
        startActivityForResult(i,100);
    }

    /**
     * Starts travel planning without expecting a result.
     */
    private void changeToTravelPlanningMapActivity(Bundle bundle) {
        Intent i = new Intent(this, TravelPlanningMapActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void doStationTrain() {
        //do 台鐵高鐵火車站資訊
        DataManager.getInstance().updateStationTrainData();
    }

    /**
     * Saves or removes a favourite station; callers pass mode 3 to add and 4 to remove. The type
     * comes from the network currently shown, not from the station's snippet. Any exception is
     * dropped.
     */
    private void doStationRecordUpdate(int mode,int region,String stationID) {
        try{
            StationRecordUpdateReq req=new StationRecordUpdateReq();
            req.type=direction ? 4 : 3;
            req.region=region;
            req.mode=mode;
            req.stationID=stationID;
            DataManager.getInstance().updateStationRecordUpdateData(req);
        }catch (Exception ignore){}
    }

    /**
     * Uses the last fix, or (0,0) before one exists.
     */
    private void doStationRecord(int type,int mode,int limit) {
        if(myLocation==null) doStationRecord(type,mode,limit,new LatLng(0,0));
        else doStationRecord(type,mode,limit,new LatLng(myLocation.getLatitude(),myLocation.getLongitude()));
    }

    /**
     * Builds the station record request; mode 1 is the nearby list and mode 2 the favourites, as
     * update() reads them. Exceptions are dropped, so a failed request only leaves the lists
     * unchanged.
     */
    private void doStationRecord(int type,int mode,int limit,LatLng latLng) {
        try{
            StationRecordReq req=new StationRecordReq();
            req.type=type;
            req.mode=mode;
            req.location=new Position();
            req.limit=limit;//默認limit 0為取得全部，否則自定義
            req.location.lat=latLng.latitude;
            req.location.lng=latLng.longitude;

            DataManager.getInstance().updateStationRecordData(req);
        }catch (Exception ignore){}
    }

    /**
     * Changes a saved route of type 3; the love dialog passes mode 4 and the history dialog mode 2
     * when deleting an entry.
     */
    private void doRouteRecordUpdate(int mode, int region, Point startPoint, Point endPoint) {
        RouteRecordUpdateReq req = new RouteRecordUpdateReq();
        req.type = 3;
        req.region = region;
        req.mode = mode;
        req.startPoint = startPoint;
        req.endPoint = endPoint;
        DataManager.getInstance().updateRouteRecordUpdateData(req);
    }

    /**
     * Requests route records of type 3; mode 1 is history, mode 2 favourites. Exceptions are
     * dropped.
     */
    private void doRouteRecord(int mode) {
        try{
            RouteRecordReq req = new RouteRecordReq();
            req.type = 3;
            req.mode = mode;
            DataManager.getInstance().updateRouteRecordData(req);
        }catch (Exception ignore){}
    }

    /**
     * Shows the station name and starts a walk estimate from the user's position; with no fix both
     * fields show that no estimate is possible and the nearest label is hidden.
     */
    private void doDistanceGet(String stationName, LatLng destination) {
        //do距離計算
        station_text.setText(stationName);
        if(myLocation!=null) doDistanceGet(stationName,new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),destination,false);
        else {//無定位
            tv_distance.setText(getString(R.string.unable_estimate));
            tv_predict.setText(getString(R.string.unable_get_position));
            ll_distance.setVisibility(View.VISIBLE);
            ll_predict.setVisibility(View.VISIBLE);
            tv_nearestStation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows placeholders, then asks DistanceGet for a walking distance between the two points. The
     * answer updates the bottom bar and, depending on state, the open station dialog or the saved
     * place text; for a selected place it also fits the camera to both points. Callers differ in
     * order: findNearestMarker passes the station first, the two-argument form passes the user
     * first.
     */
    private void doDistanceGet(String stationName,LatLng origins, LatLng destinations,boolean isSelectPlace) {
        station_text.setText(stationName);
        tv_distance.setText(getString(R.string.estimating));
        tv_predict.setText("...");
        ll_distance.setVisibility(View.VISIBLE);
        ll_predict.setVisibility(View.VISIBLE);

        // The callback may arrive off the UI thread, so all view work is posted with
        // runOnUiThread.
        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(origins.latitude, origins.longitude), new com.google.maps.model.LatLng(destinations.latitude, destinations.longitude),TravelMode.WALKING, (DistanceMatrixRes response) -> {
            // This try only covers posting the runnable; exceptions thrown inside it happen later
            // on the UI thread.
            try {
                runOnUiThread(() -> {
                    // One origin and one destination, so only row 0, element 0 is read. Over 1000
                    // m the readable distance text is used, otherwise a meter count, so 850 gives
                    // the unit_meter2 text with 850; time is readable text from 60 s up, otherwise
                    // seconds, so 45 s gives the seconds text.
                    if (response.rows[0].elements[0].status.equals("OK")) {//成功取得距離資訊
                        //距離
                        if (response.rows[0].elements[0].distance.inMeters > 1000)
                            tv_distance.setText(response.rows[0].elements[0].distance.humanReadable);
                        else
                            tv_distance.setText(getString(R.string.unit_meter2, response.rows[0].elements[0].distance.inMeters));
                        //時間
                        if(response.rows[0].elements[0].duration.inSeconds>=60) tv_predict.setText(response.rows[0].elements[0].duration.humanReadable);
                        else tv_predict.setText(getString(R.string.unit_second_with_space,response.rows[0].elements[0].duration.inSeconds));
                        //車站資訊對話框是否顯示
                        if (markerDialog!=null&&markerDialog.isShowing()) {
                            // An open station dialog gets the same estimate as one sentence; here
                            // 1000 m itself already uses the readable distance text, and the
                            // seconds form appears only under 1000 m and 60 s.
                            if (response.rows[0].elements[0].distance.inMeters >= 1000)
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, response.rows[0].elements[0].distance.humanReadable, response.rows[0].elements[0].duration.humanReadable), true));
                            else if (response.rows[0].elements[0].duration.inSeconds >= 60)
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, response.rows[0].elements[0].distance.inMeters), response.rows[0].elements[0].duration.humanReadable), true));
                            else
                                tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, getString(R.string.unit_meter2, response.rows[0].elements[0].distance.inMeters), getString(R.string.unit_second_with_space, response.rows[0].elements[0].duration.inSeconds)), true));
                        }
                        else if(isSearchPlace){
                            // For a searched place the sentence goes to placeInfo and its parts to
                            // distance and predict, assigned inside the arguments; showPlaceDialog
                            // reads them later. Clearing the flag means only the first answer is
                            // stored this way.
                            isSearchPlace=false;
                            if (response.rows[0].elements[0].distance.inMeters >= 1000) placeInfo=getString(R.string.str_distance_place_estimate_time, distance=response.rows[0].elements[0].distance.humanReadable, predict=response.rows[0].elements[0].duration.humanReadable);
                            else if (response.rows[0].elements[0].duration.inSeconds >= 60) placeInfo=getString(R.string.str_distance_place_estimate_time, distance=getString(R.string.unit_meter2, response.rows[0].elements[0].distance.inMeters), predict=response.rows[0].elements[0].duration.humanReadable);
                            else placeInfo=getString(R.string.str_distance_place_estimate_time, distance=getString(R.string.unit_meter2, response.rows[0].elements[0].distance.inMeters), predict=getString(R.string.unit_second_with_space, response.rows[0].elements[0].duration.inSeconds));
                        }
                        // Only when the caller marks a selected place and both markers exist is
                        // the camera fitted to the two points.
                        if(isSelectPlace&&place_marker!=null&&station_marker!=null) {
                            try {
                                // 紀錄所有出現的座標點
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                // Both points go into the bounds, whose centre becomes the camera
                                // target.
                                builder.include(origins);
                                builder.include(destinations);
                                // 取得所有指定的地圖邊界
                                LatLngBounds bounds = builder.build();

                                // The straight-line distance picks the zoom: 80 m gives 19, 1200 m
                                // falls under 2500 and gives 14, 20 km gives 11, and anything from
                                // 150 km up gives 7.
                                float[] distance=new float[1];
                                Location.distanceBetween(origins.latitude,origins.longitude,destinations.latitude,destinations.longitude,distance);
                                // 取得適當的zoom值
                                int zoom;
                                if (distance[0] < 100) {
                                    zoom = 19;
                                } else if (distance[0] < 150) {
                                    zoom = 18;
                                } else if (distance[0] < 300) {
                                    zoom = 17;
                                } else if (distance[0] < 500) {
                                    zoom = 16;
                                } else if (distance[0] < 1000) {
                                    zoom = 15;
                                } else if (distance[0] < 2500) {
                                    zoom = 14;
                                } else if (distance[0] < 5500) {
                                    zoom = 13;
                                } else if (distance[0] < 15000) {
                                    zoom = 12;
                                } else if (distance[0] < 22000) {
                                    zoom = 11;
                                } else if (distance[0] < 30000) {
                                    zoom = 10;
                                } else if (distance[0] < 44000) {
                                    zoom = 9;
                                } else if (distance[0] < 150000) {
                                    zoom = 8;
                                } else {
                                    zoom = 7;
                                }
                                // 移動地圖至指定的中心點並指定縮放大小
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);
                                // Moves without animation to the centre of the two points at the
                                // chosen zoom.
                                mMap.moveCamera(cameraUpdate);
                            }catch (Exception e){
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place_marker.getPosition(), 15));
                            }
                        }
                    } else {//失敗取得距離資訊
                        // On a non-OK status the status text is split at commas and parts 0 and 1
                        // are shown as distance and time, so it needs at least two parts.
                        String[] s = response.rows[0].elements[0].status.split(",");
                        tv_distance.setText(s[0]);
                        tv_predict.setText(s[1]);
                        //車站資訊對話框是否顯示
                        if(markerDialog!=null&&markerDialog.isShowing()) {
                           tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time, s[0], s[1]),true));
                        }
                        else if(isSearchPlace){
                            isSearchPlace=false;
                            placeInfo=getString(R.string.str_distance_place_estimate_time,s[0],s[1]);
                        }
                    }
                });
            }catch (Exception ignore){

            }
        });
    }

    /**
     * Place autocomplete near the user, or near a fixed position without a fix. Results replace
     * the list; an empty result adds a single no_results row, which the click handler ignores.
     */
    private void doPlacesGet(String str) {
        Places.autoComplete(str, myLocation !=null ? new LatLng( myLocation.getLatitude(), myLocation.getLongitude()) : new LatLng(25.0329694, 121.56541770000001), list -> {
            placeAdapter.clear();
            if (list.size() == 0) placeAdapter.add(getString(R.string.no_results));
            else placeAdapter.addAll(list);
        });
    }

    /**
     * Geocodes the chosen place text. A (0,0) result is treated as a failure and shows the
     * too-frequent toast. Otherwise the place marker is created or moved and the nearest station
     * to it is found with the badge and camera fitting.
     */
    private void doLocationGet(String str){
        GecodeGet.get(str, (latLng) -> {
            if(latLng.latitude==0&&latLng.longitude==0){
                Toast.makeText(this, getString(R.string.order_too_frequent), Toast.LENGTH_LONG).show();
            }else{
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
                // Only one place marker exists; a new search moves it.
                if(place_marker==null) {
                    View view = View.inflate(this, R.layout.marker_transport_place, null);
                    MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, view)));
                    place_marker = mMap.addMarker(markerOptions);
                }else place_marker.setPosition(latLng);

                place=str;
                findNearestMarker(place_marker.getPosition().latitude,place_marker.getPosition().longitude,true,true);
            }
        });
    }

    /**
     * Picks the visible-network station closest to (lat, lng) by scanning every marker. With
     * isNearest it badges that marker and leaves the camera alone; without it the camera moves to
     * the station. Then the bottom bar is filled, or cleared when no station matches, and a walk
     * estimate starts.
     */
    private void findNearestMarker(double lat,double lng,boolean isNearest,boolean isSelectPlace) {
        // Only one marker carries the badge at a time.
        if (nearestMarker != null) {
            changeMarkerIcon(nearestMarker,false);
            nearestMarker = null;
        }
        station_marker = null;
        // mindis 0 means no station yet; any closer distance replaces the current pick.
        float mindis= 0, distance[] = new float[1];

        for (Marker temp : markerArrayList) {
            // Snippet character 0 is the type digit; markers of the hidden network are skipped.
            if (temp.getSnippet().substring(0, 1).equals(direction ? "4" : "3")) {
                Location.distanceBetween(lat, lng, temp.getPosition().latitude, temp.getPosition().longitude, distance);
                if (mindis == 0 || mindis > distance[0]) {
                    station_marker = temp;
                    mindis = distance[0];
                }
            }
        }
        if(isNearest){
            nearestMarker=station_marker;
            if(nearestMarker!=null) changeMarkerIcon(nearestMarker,true);
        }
        // Without isNearest the camera jumps to the found station; otherwise isSelectList is
        // cleared.
        if (!isNearest&&mMap != null &&station_marker!=null) {
            LatLng target = station_marker.getPosition();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(target.latitude, target.longitude), 15));
        }else isSelectList=false;

        // For a searched place the marker borrows the station's title and snippet, which
        // showPlaceDialog and setPlaceDialog read; null values mean no station was found.
        if(isSearchPlace){
            if(station_marker!=null) {
                nearbyLatLng=new LatLng(station_marker.getPosition().latitude,station_marker.getPosition().longitude);
                place_marker.setTitle(station_marker.getTitle());
                place_marker.setSnippet(station_marker.getSnippet());
            }else{
                place_marker.setTitle(null);
                place_marker.setSnippet(null);
            }
        }

        if(station_marker==null) {
            station_text.setText(getString(R.string.no_train_station_nearby));
            tv_distance.setText("");
            ll_distance.setVisibility(View.INVISIBLE);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            ll_predict.setVisibility(View.INVISIBLE);
        }else{
            tv_nearestStation.setVisibility(View.VISIBLE);
            LatLng originLatLng;
            // Without isNearest the walk starts from the user's fix when there is one; otherwise
            // from the given point.
            if(!isNearest&&myLocation!=null) originLatLng=new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            else originLatLng=new LatLng(lat,lng);
            // Name parts are found with the first and last comma; for title A,B,C Chinese language
            // shows A and any other shows C.
            doDistanceGet(language.contains("zh") ? station_marker.getTitle().substring(0,station_marker.getTitle().indexOf(",")) :
                    station_marker.getTitle().substring(station_marker.getTitle().lastIndexOf(",")+1), station_marker.getPosition(), originLatLng,isSelectPlace);
        }
    }

    /**
     * Renders the rail_icon layout to a bitmap and sets it as the marker icon. The title is split
     * on commas for the name, and the snippet's type digit chooses the image. With the nearest
     * badge shown the vertical anchor moves from 0.5 to 0.65.
     */
    private void changeMarkerIcon(Marker marker,boolean isNearest) {
        String[] str = marker.getTitle().split(",");//0.中文站名 1.地址 2.英文站名
        View view = View.inflate(this, R.layout.rail_icon, null);
        TextView tv_nearest=(TextView) view.findViewById(R.id.tv_nearest);
        ImageView img=(ImageView) view.findViewById(R.id.img);
        TextView text=(TextView) view.findViewById(R.id.text);

        tv_nearest.setVisibility(isNearest ? View.VISIBLE : View.GONE);
        img.setImageResource(marker.getSnippet().split(",")[0].equals("3") ? R.drawable.train_station_icon : R.drawable.rail_station_icon);
        text.setText(language.contains("zh") ? str[0] : str[2]);
        marker.setAnchor(0.5f,isNearest ? 0.65f : 0.5f);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, view)));
    }

    /**
     * Handles DataManager results by type. Station data and nearby station records touch views and
     * the map, so they run inside runOnUiThread; route records and favourite stations only replace
     * lists.
     */
    @Override
    public void update(Observable o, Object object) {
        if (object instanceof RouteRecordRes) {
            RouteRecordRes res = (RouteRecordRes) object;
            // Only status 0 and type 3 are used; mode 1 replaces history and any other mode
            // replaces favourites.
            if (res.status == 0 &&res.type == 3) {
                if (res.mode == 1) {
                    routeSearchHistoryList.clear();
                    Collections.addAll(routeSearchHistoryList, res.results);
                } else {
                    routeSearchLoveList.clear();
                    Collections.addAll(routeSearchLoveList, res.results);
                }
            }
        }  else if (object instanceof StationTrainRes) {
            runOnUiThread(() -> {
                // Closes the loading dialog opened in onCreate, whatever the status.
                DialogManager.getInstance().cancelLoading();
                stationTrainRes = (StationTrainRes) object;

                if (stationTrainRes.status == 0) {

                    // One view is inflated and reused; each marker's bitmap is rendered from it
                    // right after its image and text are set, so each icon shows its own station.
                    View view = View.inflate(this, R.layout.rail_icon, null);
                    ImageView img = (ImageView) view.findViewById(R.id.img);
                    TextView text = (TextView) view.findViewById(R.id.text);

                    for (StationTrainRes.Result temp : stationTrainRes.results) {
                        img.setImageResource(temp.type == 3 ? R.drawable.train_station_icon : R.drawable.rail_station_icon);

                        for (Station temp2 : temp.stations) {
                            // Each station takes its group's type so Station.type can be read
                            // later, for example by the list handlers.
                            temp2.type = temp.type;
                            stationSearchList.add(temp2);
                            text.setText(language.contains("zh") ? temp2.name.Zh_tw : temp2.name.En);

                            // 0.類型 1.region 2.stationID
                            String str = temp2.regionTRA.length > 0 ? temp.type + "," + temp2.regionTRA[0] + "," + temp2.stationID : temp.type + ",0," + temp2.stationID;

                            // The snippet is type, first TRA region (0 when the station has none)
                            // and station ID, so type 3, region 5 and ID 1000 give 3,5,1000. Only
                            // stations of the starting type are made visible.
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(temp2.position.lat, temp2.position.lng)).anchor(0.5f, 0.5f)
                                    .title(temp2.name.Zh_tw + "," + temp2.address + "," + temp2.name.En)
                                    .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, view)))
                                    .visible(temp.type == type).snippet(str);
                            markerArrayList.add(mMap.addMarker(markerOptions));
                        }
                    }
                    // Lines are added after the markers, then gestures are enabled.
                    drawLine();
                    mMap.getUiSettings().setAllGesturesEnabled(true);//開啟手勢事件

                    // The search and button listeners are bound only now, so they never run before
                    // the markers and stationTrainRes exist.
                    stationSearchInit();
                    setListen();

                    // If the user has not picked a station yet and a fix exists, the nearest
                    // station is badged.
                    if (station_text.getText().equals(getString(R.string.station_select_enter))) {//如沒有輸入站名
                        if(myLocation!=null) findNearestMarker(myLocation.getLatitude(),myLocation.getLongitude(),true,false);
                    }
                }
            });
        }  else if (object instanceof StationRecordRes) {
            StationRecordRes res = (StationRecordRes) object;
            if (res.status == 0) {
                if(res.mode==1){
                    // Mode 1 with limit 20 is the nearby request sent from the location callbacks;
                    // its results fill the nearby lists and the dialog defaults.
                    if(res.limit==20) {
                        runOnUiThread(() -> {
                            // Clearing the groups here does not notify the adapter;
                            // changeTransportation and the search field rebuild and refresh them.
                            listHeader.clear();
                            stationChild.clear();
                            for (StationRecordRes.Result temp : res.results) {
                                Station station = new Station();
                                station.stationID = temp.stationID;
                                station.name = new NameType();
                                station.name.Zh_tw = temp.name.Zh_tw;
                                station.name.En = temp.name.En;
                                station.address = temp.address;
                                station.position = new Position();
                                station.position.lat = temp.position.lat;
                                station.position.lng = temp.position.lng;
                                station.distance = temp.distance;
                                // Region 0 is read as type 4, any other region as type 3.
                                if (temp.region == 0) station.type = 4;
                                else station.type = 3;
                                stationSearchDefault.add(station);

                                // res.type decides which nearby list receives the station;
                                // stationSearchDefault gets both types.
                                if (res.type == 3) nearTrainStationSearchList.add(station);
                                else if (res.type == 4) nearRailStationSearchList.add(station);
                            }

                            // [Station.distance]物件 從小排到大
                            Collections.sort(stationSearchDefault, RailMapActivityStationComparator.INSTANCE);
                        });
                    }
                }
                else if(res.mode==2){
                    // Mode 2 replaces the favourite names used by the station dialog's star.
                    loveStationList.clear();
                    for (StationRecordRes.Result temp : res.results) {
                        loveStationList.add(temp.name.Zh_tw);
                    }
                }
            }
        }
    }

    /**
     * Adds the fixed network lines. Each string is an encoded polyline that PolyUtil.decode turns
     * into points. The first two groups go into polylineArrayList and are visible when type is 3;
     * the last goes to railPolyline and is visible when type is 4.
     */
    private void drawLine() {
        //台鐵畫線
        String[] train={"uo}tCswtfVlxHtuAzuInxDlzAj{CrcUjo@fgF`}Aj}IbaGf{Lh_JznGvyArgFnzDvhJbx@dxF|@lwCpuBrzJbkIvyC|w@ztAv{@``ChyA~{KrkFd`FheAbuE`nDj|GsLxyJfdE~}Cj{@`eOrRveMnbEjdQfrEbxJzd@dyGtiDhcHfyDtjIluDdsCrhGxbJjmAdyKfu@ftCqSroGzhC`{HcDdiLvyA",
                "u~fxCce~eVte@{fAqB_eCgc@grGffCqeCzdCr]ji@mvDd}BuyA`fB{fGde@g`FviFiBngA`mC~pD~jEppEhbCzbCloCfyCfpC~}AhrAzgBdsEhzFlmAjhEx\\hsHgdBrdAeFfdBjEncGwnBvaCo_Eti@uYdrAqvC",
                "gjeuC}jqfVpyFukB", "ct`tCatc`VnlPvgEhiCxv@", "y`frCkz{~Uxf@m|B", "iksqCsmu~Uq_JaE",
                "q~kxCyj`fVncAyJjzAnpAx_Bt{Ad|Ar~Bd@`bDrv@n_@xg@laBxv@tvFvXdtDhIlwJtwA`oBttBlbFr`AdtBbpAv{B|bAjbB`q@bdBnlBdkF{vE`|F~eB|~I`vBtiExuExeGra@fhFm`C`jKdUb`Bfx@hhAtuBjhAdoEjhHx~DcoAn{Dl~Cdk@xkAjyAzlGbuClyAn{FbdGbaFwr@",
                "mrtuCqmx`VpuGrqAt}FroG~aE`LpiH|yDb_Fx`@jzKlkAnlPvgEhiCxv@~wIh}@vwBjkAjhC~^|iB|HhbBpKbaBnLn|A~KnmAzlA~o@ttBr|@xrB~~@d~CyE|q@_[nuCblEbcI",
                "mrtuCqmx`Vz{DniCfbApsI~vDxeBf[luD~cHvvH|xCrpAxoHtgBxjHpgDtwKsOjpEhhDzyFnyCx}F`nEjeDzgAhvFnwAnnG`DvoEmkD|sFteE",
                "{k~qCusu~Up_J`EryEspCz~D}x@bbEsIniEix@~hF}_ArxGwfDrmIbR~mDxyEr|BpqF|oFdxJlpE~{@|nF`~Ab_H`xCxwIgjBdaCnl@`yGdcGt~BbqA~eHx`DbsJriFztDfB|yE`HvvHzJ~zBoKbvFnzAtbDz\\rrFdhAnyDbcFptBptDnjCbkAzpKovBxx@kx@ruBqkAhdDcE`vCelAdaKcqEncEw_AfqEwxAvxFfkB~nA~nA",
                "arkiCa_f}Uzr@zm@`qA~_@peAvDvO{pAfEgy@_D{gAdJ_iAhP{aBjQy|Acv@srEyeBwvDa{@esGkTodCdlBegBnkB_gAppB}kAh{DgrApbFtT~eFhgCvbCbS`tENxdDeWxjBwiEp}AkyCxaEqkC",
                "cvogCyu`_VhfF_wDjyCitBbuF{eBggRubn@}rQa_GazLi}C{_PokFqyPm~IkpIsgEqxDwyD"};
        // The bound 12 equals the array's length; adding or removing a string needs this bound
        // changed.
        for (int i = 0; i < 12; i++) {
            String encodeStr = train[i];
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(PolyUtil.decode(encodeStr));
            // Blue, width lineWidth.
            polylineOptions.color(Color.parseColor("#0211bb"));
            polylineOptions.width(lineWidth);
            polylineOptions.visible(type == 3);
            polylineArrayList.add(mMap.addPolyline(polylineOptions));
        }

        String[] lightRail={"ur~wCenpfVr`Bv{Cbv@xjCrh@xgAnYx`Bh\\jp@nI~bB",
                "q_jpCyee_Vd{AeuCiaFefKkBazGfu@myEpq@sjLuwAmlA",
                "cqxjCk{}|UyOg{BghBatA","wmlvCatlaV|KwvBrrBqtBjj@my@nSiwCbwDkjD~_AahA~lB_hCa@wyBdYipB~D}oAd_A{}A",
                "yagvCy{uaVccDgq@","y_gxCgfmfVutD`d@rMsP"};
        // The bound 6 equals this array's length.
        for (int i = 0; i < 6; i++) {
            String encodeStr = lightRail[i];
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(PolyUtil.decode(encodeStr));
            // This group is red and shares visibility with the blue lines.
            polylineOptions.color(Color.parseColor("#FF0000"));
            polylineOptions.width(lineWidth);
            polylineOptions.visible(type==3);
            polylineArrayList.add(mMap.addPolyline(polylineOptions));
        }

        //高鐵
        String highRail = "me|wCckfeVna@~qPfrElfIhErxo@r|f@laa@tsf@t~h@`h_Bb{g@lom@naGb~Yb{]n`u@xeQdkgBrfFplm@adC";
        // Single line of the type 4 network, colour #de5209, kept in its own field.
        PolylineOptions polylineOptions5 = new PolylineOptions();
        polylineOptions5.addAll(PolyUtil.decode(highRail));
        polylineOptions5.color(Color.parseColor("#de5209"));
        polylineOptions5.width(lineWidth);
        polylineOptions5.visible(type==4);
        railPolyline=mMap.addPolyline(polylineOptions5);
    }

    /**
     * Binds the nearby-station list and the place search field. The search field runs place
     * autocomplete; the nearby list is shown only while the field is empty.
     */
    private void stationSearchInit() {
        expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            ll_stationSearch.setVisibility(View.GONE);
            hideKeyboard(ed_placeSearch);
            // The tapped station is found through its group key, then its index; a type other than
            // 3 switches to the type 4 network.
            changeTransportation(stationChild.get(listHeader.get(groupPosition)).get(childPosition).type != 3,false);
            stationLatLng=new LatLng(stationChild.get(listHeader.get(groupPosition)).get(childPosition).position.lat,stationChild.get(listHeader.get(groupPosition)).get(childPosition).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            doDistanceGet(language.contains("zh") ? stationChild.get(listHeader.get(groupPosition)).get(childPosition).name.Zh_tw : stationChild.get(listHeader.get(groupPosition)).get(childPosition).name.En, stationLatLng);
            // Finds the station's marker by rebuilding the title in the Chinese name, address,
            // English name form and shows its dialog.
            for (Marker temp : markerArrayList) {
                if (temp.getTitle().equals(stationChild.get(listHeader.get(groupPosition)).get(childPosition).name.Zh_tw+","+stationChild.get(listHeader.get(groupPosition)).get(childPosition).address+","+
                        stationChild.get(listHeader.get(groupPosition)).get(childPosition).name.En)) {

                    station_marker = temp;
                    showMarkerDialog(temp);

                    break;
                }
            }
            // Returning false leaves default child click handling to the list.
            return false;
        });

        ed_placeSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Groups are rebuilt on every text change.
                listHeader.clear();
                stationChild.clear();
                int temp=direction?4:3;
                // Empty text shows the nearby list of the visible network; any text switches to
                // the place results and starts an autocomplete request.
                if (charSequence.length() == 0) {
                    img_delete.setVisibility(View.GONE);
                    expandableListView.setVisibility(View.VISIBLE);
                    lv_placeSearch.setVisibility(View.GONE);
                    listHeader.add(temp);//判斷列出列表站點種類
                    stationChild.put(temp, temp==4 ? nearRailStationSearchList : nearTrainStationSearchList);
                    // Only the empty branch sets the header type, and here it is always true.
                    railStationSearchAdapter.setHeaderTitleType(charSequence.length() == 0);
                    railStationSearchAdapter.notifyDataSetChanged();
                    expandableListView.setSelectionAfterHeaderView();
                    ListViewHeightBasedOnChildren.setHeight(expandableListView);
                    expandableListView.setSelection(0);
                }else{
                    img_delete.setVisibility(View.VISIBLE);
                    lv_placeSearch.setSelection(0);

                    expandableListView.setVisibility(View.GONE);
                    lv_placeSearch.setVisibility(View.VISIBLE);
                    doPlacesGet(ed_placeSearch.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Clearing the text runs onTextChanged with empty text, which restores the nearby list.
        img_delete.setOnClickListener(v->ed_placeSearch.setText(""));
    }

    /**
     * Binds the two network buttons (true asks for type 4, false for type 3), my-location, the
     * bottom bar and the panel toggles; update() calls it once the markers exist.
     */
    private void setListen() {
        //高鐵圖標按鍵
        railImg.setOnClickListener(v -> changeTransportation(true,false));

        //台鐵圖標按鍵
        trainImg.setOnClickListener(v -> changeTransportation(false,false));

        //移動到我的定位
        ll_location.setOnClickListener(v -> {
            // Only the network provider is checked; if it is off, the location request dialog is
            // shown. With a fix, the place marker is removed, the camera animates to the user at
            // zoom 13 and the nearest station is badged.
            if(locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//打開定位
                if(myLocation!=null){
                    if(place_marker!=null){//remove目的地圖標
                        place_marker.remove();
                        place_marker=null;
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),myLocation.getLongitude()),13));
                    findNearestMarker(myLocation.getLatitude(),myLocation.getLongitude(),true,false);
                }else Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
            } else {
                DialogManager.getInstance().askLocation(this);
            }
        });

        //站名下欄按鍵聆聽
        subtitleLayout.setOnClickListener(v -> {
            // With a station selected, closes one open panel and the keyboard and centres on that
            // station.
            if(station_marker!=null){
                if (routeSearchLayout.getVisibility() == View.VISIBLE) routeSearchLayout.setVisibility(View.GONE);//關閉路線查詢
                else if(ll_stationSearch.getVisibility()==View.VISIBLE)  ll_stationSearch.setVisibility(View.GONE);//關閉車站搜尋
                hideKeyboard();
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(station_marker.getPosition(), 15));
            }
        });

        routeSearchListen();

        //車站查詢
        station_search.setOnClickListener(v -> {
            // Toggles the station search panel. For type 3 it does not open until the nearby list
            // has items. changeTransportation with directionIsSearch true refreshes the list
            // without switching network.
            if(ll_stationSearch.getVisibility()==View.GONE) {
                if(!direction&&nearTrainStationSearchList.size()==0) return;
                routeSearchLayout.setVisibility(View.GONE);
                ll_stationSearch.setVisibility(View.VISIBLE);
                changeTransportation(direction,true);
                ed_placeSearch.requestFocus();
                showKeyboard(ed_placeSearch);
            }
            else ll_stationSearch.setVisibility(View.GONE);
        });
    }

    /**
     * bo asks for type 4 (true) or type 3 (false). With directionIsSearch false the network is
     * switched if needed: the place marker goes, markers and lines swap visibility and the station
     * nearest the camera centre is selected. Unless it returned early because that network was
     * already shown, the nearby list groups are then rebuilt.
     */
    private void changeTransportation(boolean bo,boolean directionIsSearch) {
        if(!directionIsSearch) {
            // Already on the requested network: only the selection flag is cleared, and the list
            // is left as it is.
            if(bo==direction) {
                isSelectList=false;
                return;
            }
            if (place_marker != null) {
                place_marker.remove();
                place_marker = null;
            }
            direction=!direction;
            // 切換圖標圖片
            trainImg.setImageResource(!direction ? R.drawable.transport_train2 : R.drawable.transport_train3);
            railImg.setImageResource(direction ? R.drawable.transport_high_rail : R.drawable.transport_high_rail2);
            // The bottom bar returns to the placeholder until findNearestMarker fills it.
            station_text.setText(getString(R.string.station_select_enter));
            tv_distance.setText("");
            ll_distance.setVisibility(View.INVISIBLE);
            tv_nearestStation.setVisibility(View.INVISIBLE);
            ll_predict.setVisibility(View.INVISIBLE);

            //switch開啟RailMarker
            for (Marker temp : markerArrayList) {
                // Markers whose type digit is the hidden network are hidden, all others shown.
                if (temp.getSnippet().substring(0, 1).equals(direction ? "3" : "4")) temp.setVisible(false);
                else temp.setVisible(true);
            }
            for (Polyline pl : polylineArrayList) {
                pl.setVisible(!direction);
            }
            if(railPolyline!=null) railPolyline.setVisible(direction);

            if (mMap != null) {
                //尋找鏡頭中心最近站點Marker
                LatLng ll = mMap.getCameraPosition().target;
                // isNearest false: the camera moves to the found station and the walk is measured
                // from the user's fix when there is one.
                findNearestMarker(ll.latitude, ll.longitude, false,false);
            }
            else isSelectList=false;
        }else isSelectList=false;

        listHeader.clear();
        stationChild.clear();
        // Groups are filled only while the search field is empty; with text the place results list
        // is in use.
        if(ed_placeSearch.length()<1){
            int temp=direction?4:3;
            listHeader.add(temp);//判斷列出列表站點種類
            stationChild.put(temp, temp==4 ? nearRailStationSearchList : nearTrainStationSearchList);
        }

        //無最近車站
        if(direction&&nearRailStationSearchList.size()==0) return;
        // With no nearby stations for the shown network the adapter is not refreshed.
        if(!direction&&nearTrainStationSearchList.size()==0) return;

        railStationSearchAdapter.notifyDataSetChanged();//刷新adapter
        expandableListView.setSelectionAfterHeaderView();
        ListViewHeightBasedOnChildren.setHeight(expandableListView);
    }

    /**
     * Binds the route search panel: date, time, network and station for each end, swap, saved
     * routes and the search button.
     */
    private void routeSearchListen() {
        route_search.setOnClickListener(v -> {
            //路線查詢
            if(routeSearchLayout.getVisibility()==View.GONE){
                ll_stationSearch.setVisibility(View.GONE);//關閉車站搜尋
                // The first opening fills date and time with setNowTime.
                if (dateText.length() <= 0) setNowTime();
                routeSearchLayout.setVisibility(View.VISIBLE);
            }else routeSearchLayout.setVisibility(View.GONE);//關閉路線查詢
        });

        //日期
        dateText.setOnClickListener(v->showDateSettingPicker());
        //時間
        timeText.setOnClickListener(v->showTimeSettingPicker());
        //台鐵起點
        img_TRAStart.setOnClickListener(v -> {
            // Choosing a network for the start clears the chosen start and opens the station list
            // for that network; the three handlers below do the same for the other choices.
            img_TRAStart.setImageResource(R.drawable.ic_tra);
            img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
            startPoint.address="";
            startPoint.address_En="";
            startPoint.lat=startPoint.lng=0.0;
            tv_startAddress.setText("");

            isTRAStart=true;
            showStationDialog(true,true);
        });
        //高鐵起點
        img_THSRStart.setOnClickListener(v -> {
            img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
            img_THSRStart.setImageResource(R.drawable.ic_thsr);
            startPoint.address="";
            startPoint.address_En="";
            startPoint.lat=startPoint.lng=0.0;
            tv_startAddress.setText("");

            isTRAStart=false;
            showStationDialog(true,false);
        });
        //台鐵終點
        img_TRAEnd.setOnClickListener(v -> {
            img_TRAEnd.setImageResource(R.drawable.ic_tra);
            img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
            endPoint.address="";
            endPoint.address_En="";
            endPoint.lat=endPoint.lng=0.0;
            tv_endAddress.setText("");

            isTRAEnd=true;
            showStationDialog(false,true);
        });
        //高鐵終點
        img_THSREnd.setOnClickListener(v -> {
            img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
            img_THSREnd.setImageResource(R.drawable.ic_thsr);
            endPoint.address="";
            endPoint.address_En="";
            endPoint.lat=endPoint.lng=0.0;
            tv_endAddress.setText("");

            isTRAEnd=false;
            showStationDialog(false,false);
        });
        //起點
        tv_startAddress.setOnClickListener(v -> showStationSearchDialog(true,isTRAStart));
        //終點
        tv_endAddress.setOnClickListener(v -> showStationSearchDialog(false,isTRAEnd));
        //起迄站顛倒
        change_btn.setOnClickListener(v -> {
            // Swaps texts, Point objects and network flags, then redraws all four network icons
            // from the new flags.
            String temp_str = tv_startAddress.getText().toString();
            tv_startAddress.setText(tv_endAddress.getText().toString());
            tv_endAddress.setText(temp_str);

            Point temp_point=startPoint;
            startPoint = endPoint;
            endPoint = temp_point;

            //更換圖標
            boolean temp_isTRA=isTRAStart;
            isTRAStart=isTRAEnd;
            isTRAEnd=temp_isTRA;
            if(isTRAStart) {
                img_TRAStart.setImageResource(R.drawable.ic_tra);
                img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
            }else {
                img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                img_THSRStart.setImageResource(R.drawable.ic_thsr);
            }
            if(isTRAEnd) {
                img_TRAEnd.setImageResource(R.drawable.ic_tra);
                img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
            }else {
                img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                img_THSREnd.setImageResource(R.drawable.ic_thsr);
            }
        });

        //常用路線
        loveLayout.setOnClickListener(v -> {
            // Saved routes need a login; an empty list gives a no-records message instead of the
            // dialog.
            if(DataManager.getInstance().getUserId().equals("")){
                changeToLoginFragment();
            }
            else {
                if (routeSearchLoveList.size() == 0)
                    DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
                else showLoveDialog();
            }
        });

        //歷史路線
        historyLayout.setOnClickListener(v -> {
            if(DataManager.getInstance().getUserId().equals("")){
                changeToLoginFragment();
            }
            else {
                if (routeSearchHistoryList.size() == 0)
                    DialogManager.getInstance().showMessage(this, getString(R.string.no_records), false);
                else showHistoryDialog();
            }
        });

        //路線查詢
        searchLayout.setOnClickListener(v -> {
            // Both ends are required, and the displayed texts must differ; only then does the
            // search screen open.
            if(tv_startAddress.length()<1||tv_endAddress.length()<1) Toast.makeText(this, getString(R.string.station_select_enter), Toast.LENGTH_LONG).show();
            else {
                if(tv_startAddress.getText().equals(tv_endAddress.getText())) Toast.makeText(this, getString(R.string.station_repeat), Toast.LENGTH_LONG).show();
                else changeToRailRouteSearchFragment();
            }
        });

        // Empty click listeners make these panels clickable, so taps on them are consumed there
        // instead of passing to views underneath.
        routeSearchLayout.setOnClickListener(v -> {

        });

        ll_stationSearchBar.setOnClickListener(v -> {

        });
    }

    /**
     * Sets c to now plus 5 minutes and shows it as year/month/day and zero-padded HH:mm;
     * Calendar.add carries over, so 23:58 becomes 00:03 of the next day.
     */
    private void setNowTime() {
        c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 5);
        dateText.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
        timeText.setText(String.format("%02d:%02d",c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE)));
    }

    /**
     * The local c is the current time for defaults and the minimum date; the listener writes into
     * the field c through RailMapActivity.this.
     */
    private void showDateSettingPicker(){
        Calendar c=Calendar.getInstance();

        DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, month, dayOfMonth) -> {
            // Only the date of the field c changes; its time stays.
            RailMapActivity.this.c.set(year,month,dayOfMonth);
            dateText.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            dateText.clearAnimation();
        };

        DatePickerDialog mDialog;

        if(dateText.length()<1) {//現在時間
            mDialog = new DatePickerDialog(this,onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            mDialog.getDatePicker().setCalendarViewShown(false);//隱藏日历视图
        }else{
            // The current text is split at the first and last slash; the middle part is a month
            // counted from 1, so 1 is subtracted, and 3 becomes index 2.
            String year=dateText.getText().toString().substring(0,dateText.getText().toString().indexOf("/"));
            String month=dateText.getText().toString().substring(dateText.getText().toString().indexOf("/")+1,dateText.getText().toString().lastIndexOf("/"));
            String day=dateText.getText().toString().substring(dateText.getText().toString().lastIndexOf("/")+1);

            mDialog=new DatePickerDialog(this,onDateSetListener, Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
            ((DatePickerDialog)mDialog).getDatePicker().setCalendarViewShown(false);//隱藏日历视图
        }
        // Dates before today cannot be picked.
        mDialog.getDatePicker().setMinDate(c.getTimeInMillis());//係定最小日期為今天
        mDialog.show();
    }

    /**
     * Shows a 24-hour time picker starting at the shown time, or at the current time when the
     * field is empty.
     */
    private void showTimeSettingPicker(){
        Calendar c=Calendar.getInstance();

        TimePickerDialog.OnTimeSetListener onTimeSetListener = (view, hourOfDay, minute) -> {
            // Keeps the field c's date and replaces its hour and minute.
            RailMapActivity.this.c.set(RailMapActivity.this.c.get(Calendar.YEAR), RailMapActivity.this.c.get(Calendar.MONTH), RailMapActivity.this.c.get(Calendar.DAY_OF_MONTH),hourOfDay,minute);
            timeText.setText(String.format("%02d:%02d",hourOfDay,minute));
            timeText.clearAnimation();
        };

        TimePickerDialog mDialog;

        if(timeText.length()<1) {//現在時間
            mDialog = new TimePickerDialog(this,onTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        }else{
            // HH:mm is split at the colon; 07:05 gives hour 7 and minute 5.
            String hour=timeText.getText().toString().substring(0,timeText.getText().toString().indexOf(":"));
            String minute=timeText.getText().toString().substring(timeText.getText().toString().lastIndexOf(":")+1);
            mDialog=new TimePickerDialog(this,onTimeSetListener, Integer.parseInt(hour), Integer.parseInt(minute), true);
        }
        mDialog.show();
    }

    /**
     * Dialog for picking a start or end station from a list. For type 4 all stations of the first
     * type 4 group are listed; for type 3 a region list is shown with the stations of the chosen
     * region. The picked station fills the point, switches the map network and starts a walk
     * estimate.
     */
    private void showStationDialog(boolean imgStart,boolean imgTra) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        View show = View.inflate(this, R.layout.dialog_transport_station, null);
        dialog.setContentView(show);
        ListView lv_line = (ListView) show.findViewById(R.id.line_list);
        ListView lv_station= (ListView) show.findViewById(R.id.station_list);
        LinearLayout ll_divider=(LinearLayout) show.findViewById(R.id.ll_divider);
        ArrayList<String> arrayList;

        // Entry 0 of the region arrays is dropped, so list row i stands for region 1 + i.
        arrayList = language.contains("zh") ? new ArrayList<>(Arrays.asList(PTXArray.Region_TRA).subList(1, PTXArray.Region_TRA.length)) : new ArrayList<>(Arrays.asList(PTXArray.Region_TRA_En).subList(1, PTXArray.Region_TRA_En.length));

        stationList = new ArrayList<>();
        if(!imgTra){//高鐵
            lv_line.setVisibility(View.GONE);
            ll_divider.setVisibility(View.GONE);

            for(StationTrainRes.Result temp:stationTrainRes.results) {
                if (temp.type == 4) {
                    // Only the first group of type 4 is used.
                    Collections.addAll(stationList, temp.stations);
                    break;
                }
            }
        }else {
            // Region 1 is listed first, matching row 0 of the region list.
            for(StationTrainRes.Result temp:stationTrainRes.results) {
                if (temp.type == 3) {
                    for (Station temp2 : temp.stations)
                        if (contains(temp2.regionTRA, 1))
                            stationList.add(temp2);
                }
            }
            routeSearchAdapter = new TransportDialogCenterAdapter(this, arrayList);
            lv_line.setAdapter(routeSearchAdapter);
        }
        stationAdapter = new RailRouteSearchStationAdapter(this, stationList);
        lv_station.setAdapter(stationAdapter);

        //台鐵行政區點選
        lv_line.setOnItemClickListener((adapterView, view, i, l) -> {
            // Tapping row i clears the adapter and adds the type 3 stations whose regionTRA
            // contains 1 + i; row 2 lists region 3.
            stationAdapter.clear();
            for(StationTrainRes.Result temp:stationTrainRes.results) {
                if (temp.type == 3) {
                    for (Station temp2 : temp.stations)
                        if (contains(temp2.regionTRA, 1 + i))
                            stationList.add(temp2);
                }
            }
            stationAdapter.notifyDataSetChanged();
            lv_station.setSelectionAfterHeaderView();
        });

        // Fills the start or end point from the tapped station, shows its name in the chosen
        // language, then selects it on the map.
        lv_station.setOnItemClickListener((parent, view1, position, id) -> {
            dialog.cancel();
            if(imgStart){
                startPoint.address=stationList.get(position).name.Zh_tw;
                startPoint.address_En=stationList.get(position).name.En;
                startPoint.lat=stationList.get(position).position.lat;
                startPoint.lng=stationList.get(position).position.lng;

                if (language.contains("zh")) {
                    tv_startAddress.setText(stationList.get(position).name.Zh_tw);
                } else {
                    tv_startAddress.setText(stationList.get(position).name.En);
                }
            }else{
                endPoint.address=stationList.get(position).name.Zh_tw;
                endPoint.address_En=stationList.get(position).name.En;
                endPoint.lat=stationList.get(position).position.lat;
                endPoint.lng=stationList.get(position).position.lng;

                if (language.contains("zh")) {
                    tv_endAddress.setText(stationList.get(position).name.Zh_tw);
                } else {
                    tv_endAddress.setText(stationList.get(position).name.En);
                }
            }
            // Set before the selection moves the camera; changeTransportation clears it again in
            // several of its paths.
            isSelectList=true;
            // A name containing 高鐵 switches to the type 4 network.
            changeTransportation(stationList.get(position).name.Zh_tw.contains("高鐵"),false);
            findSelectedStation(stationList.get(position).name.Zh_tw);

            // The picked station is not necessarily the nearest one, so the nearest label is
            // hidden.
            tv_nearestStation.setVisibility(View.INVISIBLE);
            stationLatLng=new LatLng(stationList.get(position).position.lat,stationList.get(position).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            doDistanceGet(language.contains("zh") ? stationList.get(position).name.Zh_tw : stationList.get(position).name.En, stationLatLng);
        });
    }
    
    /**
     * Full-width dialog with a text field over all stations. Empty text shows the nearby defaults;
     * other text filters by name or address, sorts the matches and shows a blank row when none
     * match. A pick fills the point and, if the station's type differs from the button's, updates
     * that end's network flag and icons.
     */
    private void showStationSearchDialog(boolean imgStart,boolean imgTra){
        AlertDialog alertDialog =DialogManager.getInstance().createDialog(this);
        // Clearing these flags lets the dialog's text field take focus and show the soft keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.dialog_transport_station_search, null);
        alertDialog.setContentView(view);
        ConstraintLayout cl_background=(ConstraintLayout)view.findViewById(R.id.cl_background);
        EditText ed_station=(EditText) view.findViewById(R.id.ed_station);
        ImageView img_delete=(ImageView) view.findViewById(R.id.img_delete);
        ListView lv_station=(ListView) view.findViewById(R.id.lv_station);
        // Tapping the background area closes the dialog.
        cl_background.setOnClickListener(v -> {
            alertDialog.cancel();
        });

        // A copy, so filtering never changes stationSearchDefault.
        ArrayList<Station> stationSearchTempList = new ArrayList<>(stationSearchDefault);
        RailStationSearchDialogAdapter railStationSearchDialogAdapter=new RailStationSearchDialogAdapter(this,stationSearchTempList);
        lv_station.setAdapter(railStationSearchDialogAdapter);

        ed_station.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                stationSearchTempList.clear();
                if (charSequence.length() == 0) {
                    img_delete.setVisibility(View.GONE);
                    stationSearchTempList.addAll(stationSearchDefault);
                } else {
                    img_delete.setVisibility(View.VISIBLE);

                    //統一「臺」「台」後比對
                    String str=filterString(charSequence.toString());
                    // 台 and 臺 are made equal on both sides before comparing; the English name is
                    // compared without case.
                    for (Station temp2 : stationSearchList) {
                        
                        if(filterString(temp2.name.Zh_tw).contains(str)||filterString(temp2.address).contains(str)||temp2.name.En.toLowerCase().contains(str.toLowerCase()))
                            stationSearchTempList.add(temp2);
                    }
                    // Matches are ordered by a comparator built with the activity and the query.
                    Collections.sort(stationSearchTempList, new RailMapActivityStationNameComparator(RailMapActivity.this, str));
                    // A Station with a null name is the no-match row; the click handler ignores
                    // it.
                    if (stationSearchTempList.size() == 0) stationSearchTempList.add(new Station());
                }
                railStationSearchDialogAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Ends editing on the keyboard action; returning false keeps the default handling as well.
        ed_station.setOnEditorActionListener((v, actionId, event) -> {
            ed_station.clearFocus();
            return false;
        });

        img_delete.setOnClickListener(v->{
            ed_station.setText("");
        });

        lv_station.setOnItemClickListener((parent, view1, position, id) -> {
            if (stationSearchTempList.get(position).name==null) return;
            alertDialog.cancel();
            // type is the network the button shows for this end.
            int type = imgTra ? 3 : 4;
            if (imgStart) {
                startPoint.address=stationSearchTempList.get(position).name.Zh_tw;
                startPoint.address_En=stationSearchTempList.get(position).name.En;
                startPoint.lat=stationSearchTempList.get(position).position.lat;
                startPoint.lng=stationSearchTempList.get(position).position.lng;

                if (language.contains("zh")) {
                    tv_startAddress.setText(stationSearchTempList.get(position).name.Zh_tw);
                } else {
                    tv_startAddress.setText(stationSearchTempList.get(position).name.En);
                }
                // When the station is of the other type, the end's flag and icons follow the
                // station.
                if(type!=stationSearchTempList.get(position).type) {
                    isTRAStart = stationSearchTempList.get(position).type == 3;
                    if (isTRAStart) {
                        img_TRAStart.setImageResource(R.drawable.ic_tra);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
                    } else {
                        img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr);
                    }
                }
            } else {
                endPoint.address=stationSearchTempList.get(position).name.Zh_tw;
                endPoint.address_En=stationSearchTempList.get(position).name.En;
                endPoint.lat=stationSearchTempList.get(position).position.lat;
                endPoint.lng=stationSearchTempList.get(position).position.lng;

                if (language.contains("zh")) {
                    tv_endAddress.setText(stationSearchTempList.get(position).name.Zh_tw);
                } else {
                    tv_endAddress.setText(stationSearchTempList.get(position).name.En);
                }
                if(type!=stationSearchTempList.get(position).type) {
                    isTRAEnd = stationSearchTempList.get(position).type == 3;
                    if (isTRAEnd) {
                        img_TRAEnd.setImageResource(R.drawable.ic_tra);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
                    } else {
                        img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr);
                    }
                }
            }
            isSelectList = true;
            changeTransportation(stationSearchTempList.get(position).name.Zh_tw.contains("高鐵"), false);
            findSelectedStation(stationSearchTempList.get(position).name.Zh_tw);

            tv_nearestStation.setVisibility(View.INVISIBLE);
            stationLatLng = new LatLng(stationSearchTempList.get(position).position.lat, stationSearchTempList.get(position).position.lng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));
            doDistanceGet(language.contains("zh") ? stationSearchTempList.get(position).name.Zh_tw : stationSearchTempList.get(position).name.En, stationLatLng);
        });
    }

    /**
     * Makes station_marker the marker whose Chinese name equals title; the loop does not stop, so
     * the last match wins, and station_marker stays as it was when none matches.
     */
    private void findSelectedStation(String title) {
        for (Marker temp:markerArrayList) {
            String[] titles=temp.getTitle().split(",");
             if(titles[0].equals(title)){
                 station_marker=temp;
             }
        }
    }

    /**
     * Replaces 臺 with 台 so both spellings match in the station search.
     */
    String filterString(String str){
        return str.replace("臺","台");
    }

    /**
     * Lists saved favourite routes. Deleting asks for confirmation, sends mode 4 and removes the
     * entry; the dialog closes when the list becomes empty. OK copies the first checked route into
     * both ends.
     */
    private void showLoveDialog() {//常用路線對話框
        final Dialog dialog = new Dialog(this, R.style.mydialogstyle);
        View layout = View.inflate(this, R.layout.order_post_history_dialog, null);
        TextView title=(TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.favorite_route));

        dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
        dialog.setContentView(layout);
        routeRecordLoveAdapter = new TransportRouteRecordAdapter(this, routeSearchLoveList);
        ListView listView = (ListView) layout.findViewById(R.id.listView);
        listView.setAdapter(routeRecordLoveAdapter);

        // The listener is set through a static method of the adapter class, not on this dialog's
        // adapter instance.
        TransportRouteRecordAdapter.setAdaperListener(position -> {
            DialogManager.getInstance().showMessage(this, getString(R.string.delete_msg), true).setOnClickListener(v -> {
                doRouteRecordUpdate(4, routeSearchLoveList.get(position).region, routeSearchLoveList.get(position).startPoint, routeSearchLoveList.get(position).endPoint);
                routeSearchLoveList.remove(position);
                routeRecordLoveAdapter.notifyDataSetChanged();
                DialogManager.getInstance().cancelDialog();
                if (routeSearchLoveList.size() <= 0) dialog.cancel();
            });
        });

        layout.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {//儲存
            for (RouteRecordRes.Result temp : routeSearchLoveList) {
                // The first checked entry is used; the loop stops after it.
                if (temp.check) {
                    // For other languages the English name is shown when present, else the Chinese
                    // one.
                    if (language.contains("zh")) {
                        tv_startAddress.setText(temp.startPoint.address);
                    }else if(temp.startPoint.address_En!=null&&temp.startPoint.address_En.length()>0){
                        tv_startAddress.setText(temp.startPoint.address_En);
                    }else{
                        tv_startAddress.setText(temp.startPoint.address);
                    }
                    startPoint.address=temp.startPoint.address;
                    startPoint.address_En=temp.startPoint.address_En;
                    startPoint.lat = temp.startPoint.lat;
                    startPoint.lng = temp.startPoint.lng;

                    if (language.contains("zh")) {
                        tv_endAddress.setText(temp.endPoint.address);
                    }else if(temp.endPoint.address_En!=null&&temp.endPoint.address_En.length()>0){
                        tv_endAddress.setText(temp.endPoint.address_En);
                    }else{
                        tv_endAddress.setText(temp.endPoint.address);
                    }
                    endPoint.address=temp.endPoint.address;
                    endPoint.address_En=temp.endPoint.address_En;
                    endPoint.lat = temp.endPoint.lat;
                    endPoint.lng = temp.endPoint.lng;

                    //更換圖標
                    if(startPoint.address.contains("火車站")){
                        // An address containing 火車站 marks a type 3 end; any other is taken as type
                        // 4.
                        isTRAStart=true;
                        img_TRAStart.setImageResource(R.drawable.ic_tra);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
                    }else{
                        isTRAStart=false;
                        img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr);
                    }
                    if(endPoint.address.contains("火車站")){
                        isTRAEnd=true;
                        img_TRAEnd.setImageResource(R.drawable.ic_tra);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
                    }else{
                        isTRAEnd=false;
                        img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr);
                    }

                    break;
                }
            }
            // OK closes the dialog even when no entry is checked.
            dialog.cancel();
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(view1 -> dialog.cancel());//取消
    }

    /**
     * Lists route history like showLoveDialog, but deletion sends mode 2 at once without a
     * confirmation step.
     */
    private void showHistoryDialog() {//歷史路線對話框
        final Dialog dialog = new Dialog(this, R.style.mydialogstyle);
        View layout = View.inflate(this, R.layout.order_post_history_dialog, null);
        TextView title=(TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.historical_record));

        dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
        dialog.setContentView(layout);
        routeRecordHistoryAdapter = new TransportRouteRecordAdapter(this, routeSearchHistoryList);
        ListView listView = (ListView) layout.findViewById(R.id.listView);
        listView.setAdapter(routeRecordHistoryAdapter);

        TransportRouteRecordAdapter.setAdaperListener(position -> {
            doRouteRecordUpdate(2, routeSearchHistoryList.get(position).region, routeSearchHistoryList.get(position).startPoint, routeSearchHistoryList.get(position).endPoint);
            routeSearchHistoryList.remove(position);
            routeRecordHistoryAdapter.notifyDataSetChanged();
            if (routeSearchHistoryList.size() <= 0) dialog.cancel();
        });

        // OK fills both ends from the first checked entry, with the same language fallback and 火車站
        // test as the favourite dialog.
        layout.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {//儲存
            for (RouteRecordRes.Result temp : routeSearchHistoryList) {
                if (temp.check) {
                    startPoint.address=temp.startPoint.address;
                    startPoint.address_En=temp.startPoint.address_En;
                    startPoint.lat = temp.startPoint.lat;
                    startPoint.lng = temp.startPoint.lng;

                    if (language.contains("zh")) {
                        tv_startAddress.setText(temp.startPoint.address);
                    }else if(temp.startPoint.address_En!=null&&temp.startPoint.address_En.length()>0){
                        tv_startAddress.setText(temp.startPoint.address_En);
                    }else{
                        tv_startAddress.setText(temp.startPoint.address);
                    }
                    endPoint.address=temp.endPoint.address;
                    endPoint.address_En=temp.endPoint.address_En;
                    endPoint.lat = temp.endPoint.lat;
                    endPoint.lng = temp.endPoint.lng;

                    if (language.contains("zh")) {
                        tv_endAddress.setText(temp.endPoint.address);
                    }else if(temp.endPoint.address_En!=null&&temp.endPoint.address_En.length()>0){
                        tv_endAddress.setText(temp.endPoint.address_En);
                    }else{
                        tv_endAddress.setText(temp.endPoint.address);
                    }

                    //更換圖標
                    if(startPoint.address.contains("火車站")){
                        isTRAStart=true;
                        img_TRAStart.setImageResource(R.drawable.ic_tra);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
                    }else{
                        isTRAStart=false;
                        img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                        img_THSRStart.setImageResource(R.drawable.ic_thsr);
                    }
                    if(endPoint.address.contains("火車站")){
                        isTRAEnd=true;
                        img_TRAEnd.setImageResource(R.drawable.ic_tra);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
                    }else{
                        isTRAEnd=false;
                        img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                        img_THSREnd.setImageResource(R.drawable.ic_thsr);
                    }
                    break;
                }
            }
            dialog.cancel();
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(view1 -> dialog.cancel());//取消
    }
    /**
     * Station markers get the station dialog and a camera move, plus a new walk estimate unless
     * the same station is already selected and is not the badged nearest one. The place marker
     * gets the place dialog. Returning true stops the map's own marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (markerArrayList.contains(marker)) {
            stationLatLng=marker.getPosition();
            closeWindows();
            tv_nearestStation.setVisibility(View.INVISIBLE);
            showMarkerDialog(marker);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            // Same title as the selection and not the badged marker: the estimate shown is already
            // for this station, so no request is made.
            if(station_marker!=null&&station_marker.getTitle().equals(marker.getTitle())&&(nearestMarker==null||!nearestMarker.equals(marker))) {
                //同一站點已計算過距離
            }else {
                doDistanceGet(language.contains("zh") ? marker.getTitle().substring(0, marker.getTitle().indexOf(",")) :
                        marker.getTitle().substring(marker.getTitle().lastIndexOf(",") + 1), marker.getPosition());
                station_marker = marker;
            }
        }else if(place_marker.equals(marker)){
            // The place marker becomes the selection.
            station_marker = marker;
            showPlaceDialog(marker);
        }
        return true;
    }

    /**
     * Builds the station dialog; markerDialog is replaced so a later distance answer writes into
     * this dialog. Name and address come from the marker title, the star from loveStationList, and
     * the buttons open the station screen, set an end of the route or start travel planning.
     */
    private void showMarkerDialog(Marker marker) {//車站資訊對話框
        markerDialog = new AlertDialog.Builder(this).create();
        markerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//Dialog背景透明
        markerDialog.show();
        View show = View.inflate(this, R.layout.dialog_transport_marker, null);
        markerDialog.setContentView(show);

        ImageView img_star=(ImageView) show.findViewById(R.id.img_star);
        ConstraintLayout cl_stationInfo=(ConstraintLayout)show.findViewById(R.id.cl_stationInfo);
        TextView tv_station=(TextView) show.findViewById(R.id.tv_station);
        TextView tv_address=(TextView) show.findViewById(R.id.tv_address);
        tv_information=(TextView)show.findViewById(R.id.tv_information);
        TextView tv_originStation=(TextView)show.findViewById(R.id.tv_originStation);
        TextView tv_destinationStation=(TextView)show.findViewById(R.id.tv_destinationStation);
        TextView tv_go=(TextView)show.findViewById(R.id.tv_go);

        //站名
        tv_station.setText( language.contains("zh") ? marker.getTitle().substring(0,marker.getTitle().indexOf(",")) :
                marker.getTitle().substring(marker.getTitle().lastIndexOf(",")+1));

        //地址
        tv_address.setText( marker.getTitle().substring(marker.getTitle().indexOf(",")+1,marker.getTitle().lastIndexOf(",")));

        //判斷是否為已選擇的站點
        if(station_marker!=null&&station_marker.getId().equals(marker.getId())) tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time,tv_distance.getText().toString(),tv_predict.getText().toString()),true));
        else{
            // Not the selected station: the badged nearest, or any marker when none is badged,
            // shows an estimating text until the answer arrives; other markers reuse the bar's
            // current values.
            if(nearestMarker==null||nearestMarker.equals(marker)) tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time,getString(R.string.estimating),getString(R.string.estimating)),true));
            else tv_information.setText(changeTextColor(getString(R.string.str_distance_estimate_time,tv_distance.getText().toString(),tv_predict.getText().toString()),true));
        }

        // The star is lit when the Chinese name is in loveStationList.
        isLove=false;
        for(int i=0;i<loveStationList.size();i++){
            if(loveStationList.get(i).equals(marker.getTitle().substring(0,marker.getTitle().indexOf(",")))){
                isLove=true;
                img_star.setImageResource(R.drawable.transport_star_icon);
                break;
            }
        }

        // Toggling updates the local list and sends mode 3 or 4 with region and ID from the
        // snippet; for 3,5,1000 the region is 5 and the ID 1000.
        img_star.setOnClickListener(v -> {
            isLove=!isLove;
            if(isLove) {
                img_star.setImageResource(R.drawable.transport_star_icon);
                loveStationList.add(marker.getTitle().substring(0, marker.getTitle().indexOf(",")));
                doStationRecordUpdate(3,Integer.parseInt(marker.getSnippet().substring(marker.getSnippet().indexOf(",")+1,marker.getSnippet().lastIndexOf(","))),marker.getSnippet().substring(marker.getSnippet().lastIndexOf(",")+1));
            }
            else{
                img_star.setImageResource(R.drawable.transport_star_icon4);
                loveStationList.remove(marker.getTitle().substring(0, marker.getTitle().indexOf(",")));
                doStationRecordUpdate(4,Integer.parseInt(marker.getSnippet().substring(marker.getSnippet().indexOf(",")+1,marker.getSnippet().lastIndexOf(","))),marker.getSnippet().substring(marker.getSnippet().lastIndexOf(",")+1));
            }
        });

        // Opens the station screen with the snippet parts, names, address, current estimate and
        // position; its result returns through onActivityResult.
        cl_stationInfo.setOnClickListener(v -> {
            markerDialog.cancel();
            Bundle bundle=new Bundle();
            //0)0.中高鐵 1.region 2.stationID
            String[] s=marker.getSnippet().split(",");
            bundle.putInt("type",Integer.parseInt(s[0]));
            bundle.putInt("region",Integer.parseInt(s[1]));
            bundle.putString("stationID",s[2]);
            bundle.putString("stationName",marker.getTitle().substring(0,marker.getTitle().indexOf(",")));
            bundle.putString("stationNameEn",marker.getTitle().substring(marker.getTitle().lastIndexOf(",")+1));
            bundle.putString("address",marker.getTitle().substring(marker.getTitle().indexOf(",")+1,marker.getTitle().lastIndexOf(",")));
            bundle.putString("distance",tv_distance.getText().toString());
            bundle.putString("predict",tv_predict.getText().toString());
            bundle.putDouble("Lat",marker.getPosition().latitude);
            bundle.putDouble("Lng",marker.getPosition().longitude);

            changeToStationMapActivity(bundle);
        });

        // Sets the route start to this station, fills date and time if empty, sets the start
        // network from the snippet's type digit and opens the route panel.
        tv_originStation.setOnClickListener(v -> {
            markerDialog.cancel();
            startPoint.address=marker.getTitle().substring(0,marker.getTitle().indexOf(","));
            startPoint.address_En=marker.getTitle().substring(marker.getTitle().lastIndexOf(",")+1);
            startPoint.lat=marker.getPosition().latitude;
            startPoint.lng=marker.getPosition().longitude;
            if (language.contains("zh")) {
                tv_startAddress.setText(startPoint.address);
            } else {
                tv_startAddress.setText(startPoint.address_En);
            }

            if(dateText.length()<=0) setNowTime();

            //更換圖標
            if(marker.getSnippet().substring(0,1).equals("3")) {
                isTRAStart=true;
                img_TRAStart.setImageResource(R.drawable.ic_tra);
                img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
            }else {
                isTRAStart=false;
                img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                img_THSRStart.setImageResource(R.drawable.ic_thsr);
            }
            routeSearchLayout.setVisibility(View.VISIBLE);
        });

        // Same for the route end.
        tv_destinationStation.setOnClickListener(v -> {
            markerDialog.cancel();
            endPoint.address=marker.getTitle().substring(0,marker.getTitle().indexOf(","));
            endPoint.address_En=marker.getTitle().substring(marker.getTitle().lastIndexOf(",")+1);
            endPoint.lat=marker.getPosition().latitude;
            endPoint.lng=marker.getPosition().longitude;
            if (language.contains("zh")) {
                tv_endAddress.setText(endPoint.address);
            } else {
                tv_endAddress.setText(endPoint.address_En);
            }

            if(dateText.length()<=0) setNowTime();

            //更換圖標
            if(marker.getSnippet().substring(0,1).equals("3")) {
                isTRAEnd=true;
                img_TRAEnd.setImageResource(R.drawable.ic_tra);
                img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
            }else {
                isTRAEnd=false;
                img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                img_THSREnd.setImageResource(R.drawable.ic_thsr);
            }
            routeSearchLayout.setVisibility(View.VISIBLE);
        });

        // Starts travel planning to this station with transitMode 3.
        tv_go.setOnClickListener(v -> {
            markerDialog.cancel();

            Bundle bundle=new Bundle();
            bundle.putDouble("endLat",marker.getPosition().latitude);
            bundle.putDouble("endLng",marker.getPosition().longitude);
            bundle.putInt("transitMode",3);
            changeToTravelPlanningMapActivity(bundle);
        });
    }

    /**
     * Builds the place dialog and stores its views in fields that setPlaceDialog uses. When the
     * clicked marker is the place marker and carries copied station data, the actions are bound;
     * otherwise the no-station state shows.
     */
    private void showPlaceDialog(Marker marker){//地點資訊對話框
        placeDialog=DialogManager.getInstance().createDialog(this);

        View show = View.inflate(this, R.layout.dialog_transport_place, null);
        placeDialog.setContentView(show);

        cl_stationInfo=(ConstraintLayout)show.findViewById(R.id.cl_stationInfo);
        TextView tv_address=(TextView) show.findViewById(R.id.tv_address);
        tv_information=(TextView) show.findViewById(R.id.tv_information);
        tv_stationInfo=(TextView) show.findViewById(R.id.tv_stationInfo);
        tv_originStation = (TextView)show.findViewById(R.id.tv_originStation);
        tv_destinationStation = (TextView)show.findViewById(R.id.tv_destinationStation);
        tv_go=(TextView)show.findViewById(R.id.tv_go);
        view_noStation=(View)show.findViewById(R.id.view_noStation);

        //地址
        tv_address.setText(place);

        // Title or snippet null means findNearestMarker found no station near the place.
        if(place_marker!=null&&place_marker.getId().equals(marker.getId())){
            if(place_marker.getTitle()==null||place_marker.getSnippet()==null) {
                setPlaceDialog(false);
            }else {
                setPlaceDialog(true);
                // placeInfo stays null until the place's estimate arrives; until then an
                // estimating text is shown.
                tv_information.setText(changeTextColor(placeInfo!=null ? placeInfo : getString(R.string.str_distance_place_estimate_time,getString(R.string.estimating),getString(R.string.estimating)),false));
            }
        }else{
            tv_information.setText(changeTextColor(getString(R.string.str_distance_place_estimate_time,getString(R.string.estimating),getString(R.string.estimating)),false));
        }
        // When isSearchPlace is already false, the bottom bar takes the nearest station name and
        // the saved distance and time.
        if(!isSearchPlace){
            station_text.setText(tv_stationInfo.getText().toString());
            if(!tv_stationInfo.getText().toString().equals(getString(R.string.no_train_station_nearby))){
                tv_nearestStation.setVisibility(View.VISIBLE);
                ll_distance.setVisibility(View.VISIBLE);
                ll_predict.setVisibility(View.VISIBLE);
                tv_distance.setText(distance);
                tv_predict.setText(predict);
            }else {
                tv_nearestStation.setVisibility(View.INVISIBLE);
                ll_distance.setVisibility(View.INVISIBLE);
                ll_predict.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * true binds the dialog's actions to the station copied into place_marker; false shows the
     * no-station message and overlay.
     */
    private void setPlaceDialog(boolean isSetOnlickListen){
        if(isSetOnlickListen){
            view_noStation.setVisibility(View.GONE);
            tv_stationInfo.setText(language.contains("zh") ? place_marker.getTitle().substring(0,place_marker.getTitle().indexOf(",")) :
                    place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",")+1));

            // The station screen gets the station's position from nearbyLatLng, not the place.
            cl_stationInfo.setOnClickListener(v -> {
                placeDialog.cancel();

                Bundle bundle=new Bundle();
                //0)0.中高鐵 1.region 2.stationID
                String[] s=place_marker.getSnippet().split(",");
                bundle.putInt("type",Integer.parseInt(s[0]));
                bundle.putInt("region",Integer.parseInt(s[1]));
                bundle.putString("stationID",s[2]);
                bundle.putString("stationName",place_marker.getTitle().substring(0,place_marker.getTitle().indexOf(",")));
                bundle.putString("stationNameEn",place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",")+1));
                bundle.putString("address",place_marker.getTitle().substring(place_marker.getTitle().indexOf(",")+1,place_marker.getTitle().lastIndexOf(",")));
                bundle.putString("distance",tv_distance.getText().toString());
                bundle.putString("predict",tv_predict.getText().toString());
                bundle.putDouble("Lat",nearbyLatLng.latitude);
                bundle.putDouble("Lng",nearbyLatLng.longitude);

                changeToStationMapActivity(bundle);
            });

            // The name comes from place_marker's copied title, the coordinates from nearestMarker.
            tv_originStation.setOnClickListener(v -> {
                placeDialog.cancel();
                startPoint.address=place_marker.getTitle().substring(0,place_marker.getTitle().indexOf(","));
                startPoint.address_En=place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",")+1);
                startPoint.lat=nearestMarker.getPosition().latitude;
                startPoint.lng=nearestMarker.getPosition().longitude;
                if (language.contains("zh")) {
                    tv_startAddress.setText(startPoint.address);
                } else {
                    tv_startAddress.setText(startPoint.address_En);
                }

                if(dateText.length()<=0) setNowTime();

                //更換圖標
                if(place_marker.getSnippet().substring(0,1).equals("3")) {
                    isTRAStart=true;
                    img_TRAStart.setImageResource(R.drawable.ic_tra);
                    img_THSRStart.setImageResource(R.drawable.ic_thsr_gray);
                }else {
                    isTRAStart=false;
                    img_TRAStart.setImageResource(R.drawable.ic_tra_gray);
                    img_THSRStart.setImageResource(R.drawable.ic_thsr);
                }
                routeSearchLayout.setVisibility(View.VISIBLE);
            });

            // Same for the route end.
            tv_destinationStation.setOnClickListener(v -> {
                placeDialog.cancel();
                endPoint.address=place_marker.getTitle().substring(0,place_marker.getTitle().indexOf(","));
                endPoint.address_En=place_marker.getTitle().substring(place_marker.getTitle().lastIndexOf(",")+1);
                endPoint.lat=nearestMarker.getPosition().latitude;
                endPoint.lng=nearestMarker.getPosition().longitude;
                if (language.contains("zh")) {
                    tv_endAddress.setText(endPoint.address);
                } else {
                    tv_endAddress.setText(endPoint.address_En);
                }

                if(dateText.length()<=0) setNowTime();

                //更換圖標
                if(place_marker.getSnippet().substring(0,1).equals("3")) {
                    isTRAEnd=true;
                    img_TRAEnd.setImageResource(R.drawable.ic_tra);
                    img_THSREnd.setImageResource(R.drawable.ic_thsr_gray);
                }else {
                    isTRAEnd=false;
                    img_TRAEnd.setImageResource(R.drawable.ic_tra_gray);
                    img_THSREnd.setImageResource(R.drawable.ic_thsr);
                }
                routeSearchLayout.setVisibility(View.VISIBLE);
            });

            // Travel planning goes to the place itself, not the station.
            tv_go.setOnClickListener(v -> {
                placeDialog.cancel();

                Bundle bundle=new Bundle();
                bundle.putDouble("endLat",place_marker.getPosition().latitude);
                bundle.putDouble("endLng",place_marker.getPosition().longitude);
                bundle.putInt("transitMode",3);
                changeToTravelPlanningMapActivity(bundle);
            });
        }else{
            tv_information.setText(changeTextColor(getString(R.string.no_stations_nearby),false));
            tv_stationInfo.setText(getString(R.string.no_train_station_nearby));
            view_noStation.setVisibility(View.VISIBLE);
            // The overlay only shows a toast.
            view_noStation.setOnClickListener(v -> Toast.makeText(this, getString(R.string.no_train_station_nearby), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Colours fixed character ranges of an estimate sentence, choosing the ranges by the words it
     * contains; the offsets match the layout of the string resources, and each range end must fit
     * in the string. isMarker picks the station sentence, otherwise the place sentence.
     */
    private SpannableStringBuilder changeTextColor(String str,boolean isMarker){
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        if(isMarker){
            //距離
            if (str.contains("Walk")) {
                // English station sentence: the first 8 characters and the word Walk.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), str.indexOf("Walk"), str.indexOf("Walk")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (str.contains("預計步行")) {
                // Chinese station sentence: the first 2 characters and 預計步行.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), str.indexOf("預計步行"), str.indexOf("預計步行")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }else if (str.contains("Nearby")) {
            // English place sentence: without Distance only the first 14 characters; with Walk the
            // first 23 and Walk.
            if(!str.contains("Distance")) builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if(str.contains("Walk")){//判斷是否已經計算距離
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), str.indexOf("Walk"), str.indexOf("Walk")+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        else if(!str.contains("距離")) builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else if (str.contains("步行")) {//判斷是否已經計算距離
            // Chinese place sentence: without 距離 only the first 5 characters; with 步行 the first 7
            // and 步行.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#518284")), str.indexOf("步行"), str.indexOf("步行")+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
    /**
     * Turns off the location layer and clears all map objects, dismisses both dialogs if they were
     * created, and stops location updates.
     */
    @Override
    public void onDestroy() {
        if (mMap != null) {//解除定位
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }
        if(markerDialog!=null)  markerDialog.dismiss();
        if(placeDialog!=null)  placeDialog.dismiss();
        LocationGetManager.getInstance().stopMyLocationGet();
        super.onDestroy();
    }

    /**
     * Closes at most one panel: the route panel first, else the station search panel with its
     * keyboard.
     */
    private void closeWindows(){
        if (routeSearchLayout.getVisibility() == View.VISIBLE)
            routeSearchLayout.setVisibility(View.GONE);//關閉路線查詢
        else if(ll_stationSearch.getVisibility()==View.VISIBLE){
            ll_stationSearch.setVisibility(View.GONE);//關閉車站搜尋
            hideKeyboard(ed_placeSearch);
        }
    }

    /**
     * Pops a fragment if one is open, restoring the action bar when the pop empties the stack;
     * otherwise closes an open panel, or asks before finishing.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            // The count still includes the entry being popped, so 1 means the stack becomes empty.
            if (fm.getBackStackEntryCount() == 1) setActionBar();
        } else {
            if (routeSearchLayout.getVisibility() == View.VISIBLE)  routeSearchLayout.setVisibility(View.GONE);//關閉路線查詢
            else if(ll_stationSearch.getVisibility()==View.VISIBLE) ll_stationSearch.setVisibility(View.GONE);//關閉車站搜尋
            else if (fm.getBackStackEntryCount() < 1) {
                DialogManager.getInstance().showMessage(this, getString(R.string.leave_train_msg), true).setOnClickListener(v1 -> {
                    DialogManager.getInstance().cancelDialog();
                    finish();
                });
            }
        }
    }

    /**
     * Uses equals, so boxed values match by value; for regionTRA {2, 5}, contains(regionTRA, 5) is
     * true.
     */
    private static <T> boolean contains(final T[] array, final T v) {
        return Arrays.asList(array).contains(v);
    }

    /**
     * Header row above the place results; its tv_title is set in initPlaceList.
     */
    private class StationSearchHeader extends LinearLayout{
        View view;
        TextView tv_title;
        public StationSearchHeader(Context context) {
            this(context,null);
        }
        public StationSearchHeader(Context context, AttributeSet attrs){
            super(context,attrs);
            view = (ConstraintLayout) View.inflate(getContext(), R.layout.header_station_search, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(view);

            // Found after addView, so the search covers the inflated header.
            tv_title=findViewById(R.id.tv_title);
        }
    }
}

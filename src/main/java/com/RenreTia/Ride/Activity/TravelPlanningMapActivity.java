/*
 * Lets the user set a start point, an end point and a departure time on a map, asks the Directions
 * web service for driving, transit and walking routes, and shows time and price estimates for
 * taxi, transit, bike, walk and car. Requests run one at a time through the single DirectionsTask
 * field and form a chain: a driving reply starts the transit request, and a transit reply starts
 * the walking request, which serves both bike and walk. Replies are kept in the DirectionsRes
 * fields. The selected mode is tracked by which icon shows its highlighted drawable; showRoute
 * draws that mode's route, and tv_ok hands the trip on to another screen. Bike prices arrive
 * separately through the DataManager observer.
 */
package com.RenreTia.Ride.Activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Constants;
import com.RenreTia.Ride.DataType.EstimatePrice;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.DirectionsRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Directions.Step;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceReq;
import com.RenreTia.Ride.DataType.Transport.Bike.BikePriceRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.util.TimeZone;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the map-ready callback, as the listener for the map's own location updates, and as an
 * observer of DataManager, whose notifications carry bike price replies.
 */
public class TravelPlanningMapActivity extends BaseActivity  implements OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener, Observer {

    private MapFragment mFragment;
    /**
     * Null until onMapReady runs; onActivityResult checks it before moving the camera.
     */
    private GoogleMap mMap;
    /**
     * Latest known device position. It is set from DataManager when the map starts and then from
     * the LocationGetManager callback, and the locate button pans to it.
     */
    private Location myLocation;
    private ImageView img_now;
    /**
     * tv_text is the headline naming the selected mode and its distance. Each mode's plain label
     * (tv_taxi, tv_transit, tv_car and so on) holds its travel time, "-" while pending, or the
     * unable-to-plan text. The matching label ending in 2 shows a price where one is computed.
     */
    private TextView tv_ok, tv_taxi, tv_transit, tv_text, tv_car;
    private TextView tv_taxi2, tv_transit2, tv_bike2;
    private ImageView img_taxi, img_transit, img_bike;
    private LocationManager locationManager;
    /**
     * Cleared when the first location fix is handled, or when onMapReady already has both
     * endpoints, so onMyLocationChange recentres the map and plans only once.
     */
    private boolean isFirst = true;

    /**
     * Start and end of the trip. img_change swaps the two objects, and their lat/lng go into every
     * directions request and every hand-off bundle.
     */
    private Point start = new Point();
    private Point end = new Point();
    /**
     * Only one directions request is in flight at a time. Each doDirection call cancels this task
     * and creates a new one, because an AsyncTask instance can execute only once.
     */
    private DirectionsTask task = new DirectionsTask();
    /**
     * MessageFormat pattern: {0} is the origin and {1} the destination, each as "lat,lng"; {2} is
     * the departure in seconds, {3} the travel mode and {4} the transit routing preference. Every
     * argument is built as a string, so MessageFormat applies no number formatting to it.
     */
    private final static String directions = Constants.getGoogleAPIURL() + "maps/api/directions/json?origin={0}&destination={1}" +
            "&region=tw&language=zh-TW{2}{3}{4}&key=YOUR_GOOGLE_MAPS_API_KEY";
    private ImageView img_back, img_change;
    private TextView tv_start, tv_end;
    private TextView tv_bike, tv_car2, tv_walk, tv_walk2;
    /**
     * Parsed route replies per mode, each null until its request succeeds. The driving reply is
     * stored in both driverRes and carRes, and the walking reply in both bikeRes and walkRes.
     */
    private DirectionsRes driverRes, transitRes, bikeRes, walkRes, carRes;
    /**
     * Raw routes arrays kept to pass on to RouteMapActivity; carJSONArray holds the driving reply.
     */
    private JSONArray transitJSONArray, walkJSONArray, carJSONArray;
    private TextView tv_date, tv_time;
    private LinearLayout ll_date, ll_time, ll_board;
    /**
     * Holds the chosen departure date and time in the Asia/Taipei zone; the date and time pickers
     * change it field by field.
     */
    private Calendar c;
    /**
     * Departure time in epoch milliseconds, read by the requests and by the past-time checks.
     */
    private long time;
    // After "now" the departure follows the clock, until a date or time is picked.
    private boolean isNow;
    private ImageView img_location;
    /**
     * Mode requested by the launching intent, -1 when none. Value 3 makes the screen open on
     * walking and postpones the driving request until the walking reply has arrived.
     */
    private int transitMode = -1;
    private ImageView img_walk, img_car;
    /**
     * Handles a tap on any of the five mode icons. It rejects past departures, highlights the
     * tapped icon, and writes the mode name, plus the distance when a reply exists, into the
     * headline. It then either starts the request that feeds that mode or redraws the mode's
     * stored route.
     */
    private View.OnClickListener clickListener = v -> {
        if (isNow) time = System.currentTimeMillis();
        // A departure more than 9999 ms before now is refused. For example, a time 10 seconds in
        // the past fails, while one 5 seconds in the past passes.
        if (System.currentTimeMillis() - 9999 > time) {
            Toast.makeText(TravelPlanningMapActivity.this, getString(R.string.start_time_before_now_error), Toast.LENGTH_SHORT).show();
        } else {
            // Every icon is reset to its plain drawable first, so only the tapped one ends up
            // highlighted. tv_ok and the reply handler find the selected mode by comparing these
            // drawables.
            img_taxi.setImageResource(R.drawable.ic_taxi);
            img_transit.setImageResource(R.drawable.ic_transit);
            img_bike.setImageResource(R.drawable.ic_bike);
            img_walk.setImageResource(R.drawable.ic_walk);
            img_car.setImageResource(R.drawable.ic_car);
            switch (v.getId()) {
                case R.id.img_taxi:
                    // The distance is added only when a reply exists and the label is not the
                    // unable-to-plan text, because the distance is read from routes[0] of that
                    // reply.
                    if (driverRes == null || tv_taxi.getText().toString().equals(getString(R.string.unable_plan)))
                        tv_text.setText(getString(R.string.taxi));
                    else {
                        tv_text.setText(getString(R.string.taxi) + " (" +
                                setDistanceFormat(driverRes.routes[0].legs[0].distance.value) + ")");
                    }
                    img_taxi.setImageResource(R.drawable.ic_taxi3);
                    // A "-" label means no result yet, so the request is started; the driving
                    // request serves taxi. Any other label except unable-to-plan means a stored
                    // reply exists, so its route is redrawn.
                    if (tv_taxi.getText().toString().contains("-") && !tv_taxi.getText().toString().equals(getString(R.string.unable_plan)))
                        doDirection(0);
                    else if (!tv_taxi.getText().toString().equals(getString(R.string.unable_plan)))
                        showRoute(0);
                    break;
                case R.id.img_transit:
                    if (transitRes == null || tv_transit.getText().toString().equals(getString(R.string.unable_plan)))
                        tv_text.setText(getString(R.string.mass_transit));
                    else {
                        tv_text.setText(getString(R.string.mass_transit) + " (" +
                                setDistanceFormat(transitRes.routes[0].legs[0].distance.value) + ")");
                    }
                    img_transit.setImageResource(R.drawable.ic_transit2);
                    if (tv_transit.getText().toString().contains("-") && !tv_transit.getText().toString().equals(getString(R.string.unable_plan)))
                        doDirection(1);
                    else if (!tv_transit.getText().toString().equals(getString(R.string.unable_plan)))
                        showRoute(1);
                    break;
                case R.id.img_bike:
                    if (bikeRes == null || tv_bike.getText().toString().equals(getString(R.string.unable_plan)))
                        tv_text.setText(getString(R.string.bike));
                    else {
                        tv_text.setText(getString(R.string.bike) + " (" +
                                setDistanceFormat(bikeRes.routes[0].legs[0].distance.value) + ")");
                    }
                    img_bike.setImageResource(R.drawable.ic_bike3);
                    // Bike has no request of its own. It uses the walking request, type 2, whose
                    // reply also fills walk.
                    if (tv_bike.getText().toString().contains("-") && !tv_bike.getText().toString().equals(getString(R.string.unable_plan)))
                        doDirection(2);
                    else if (!tv_bike.getText().toString().equals(getString(R.string.unable_plan)))
                        showRoute(2);
                    break;
                case R.id.img_walk:
                    if (walkRes == null || tv_walk.getText().toString().equals(getString(R.string.unable_plan)))
                        tv_text.setText(getString(R.string.walk));
                    else {
                        tv_text.setText(getString(R.string.walk) + " (" +
                                setDistanceFormat(walkRes.routes[0].legs[0].distance.value) + ")");
                    }
                    img_walk.setImageResource(R.drawable.ic_walk3);
                    // Walk also starts request type 2, but it redraws with showRoute(3), which
                    // reads walkRes.
                    if (tv_walk.getText().toString().contains("-") && !tv_walk.getText().toString().equals(getString(R.string.unable_plan)))
                        doDirection(2);
                    else if (!tv_walk.getText().toString().equals(getString(R.string.unable_plan)))
                        showRoute(3);
                    break;
                case R.id.img_car:
                    if (carRes == null || tv_car.getText().toString().equals(getString(R.string.unable_plan)))
                        tv_text.setText(getString(R.string.car));
                    else {
                        tv_text.setText(getString(R.string.car) + " (" +
                                setDistanceFormat(carRes.routes[0].legs[0].distance.value) + ")");
                    }
                    img_car.setImageResource(R.drawable.ic_car3);
                    // Car shares the driving request with taxi and is drawn from carRes as route
                    // type 4.
                    if (tv_car.getText().toString().contains("-") && !tv_car.getText().toString().equals(getString(R.string.unable_plan)))
                        doDirection(0);
                    else if (!tv_car.getText().toString().equals(getString(R.string.unable_plan)))
                        showRoute(4);
                    break;
            }
        }
    };
    /**
     * Screen width in pixels, used to size the transit node markers and the route line width.
     */
    private int width;

    /**
     * Receives the point chosen in GetAddressMapActivity, which either address label starts with
     * request code 110; only result code 300 is handled. The point_mode extra decides whether the
     * start or the end is replaced. Old results are then cleared, and once both addresses are
     * filled the planning chain restarts with the driving request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 110 && resultCode == 300) {
            Bundle b = data.getExtras();
            // Any point_mode other than the start one is treated as the end point.
            if (b.getString("point_mode").equals("settingViewStartMap")) {
                start.address = b.getString("address", "");
                start.lat = b.getDouble("lat", 0);
                start.lng = b.getDouble("lon", 0);
                tv_start.setText(start.address);
                if (tv_start.length() > 0 && mMap != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(start.lat, start.lng), 15));
            } else {
                end.address = b.getString("address", "");
                end.lat = b.getDouble("lat", 0);
                end.lng = b.getDouble("lon", 0);
                tv_end.setText(end.address);
                if (tv_end.length() > 0 && mMap != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(end.lat, end.lng), 15));
            }
            // Clearing puts the labels back to "-", which is what lets the reply handler chain on
            // to the transit and walking requests.
            cleanDirection();
            if (tv_start.length() > 0 && tv_end.length() > 0) {
                ll_board.setVisibility(View.VISIBLE);
                doDirection(0);
            }
        }
    }

    /**
     * Reads the optional trip from the launching intent, binds the views, sets the default
     * departure and asks for the map. Directions are not requested here, because mMap is set only
     * once onMapReady runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_planning_map);
        // Registers for DataManager notifications; update() keeps only the bike price replies
        // among them.
        DataManager.getInstance().addObserver(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // When GPS is off the user is asked to turn on location, but setup continues either way.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            DialogManager.getInstance().askLocation(this);
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            start.address = b.getString("startAddress", "");
            start.lat = b.getDouble("startLat", 0);
            start.lng = b.getDouble("startLng", 0);
            // Bundle.getDouble returns 0.0 for a missing key, so when extras are present the end
            // coordinates are never null after this point.
            end.address = b.getString("endAddress");
            end.lat = b.getDouble("endLat");
            end.lng = b.getDouble("endLng");
            transitMode = b.getInt("transitMode", -1);
        }
        width = getResources().getDisplayMetrics().widthPixels;
        findView();
        img_back.setColorFilter(Color.parseColor("#76D3D5"));
        tv_start.setText(start.address);
        tv_end.setText(end.address);
        // Defaults the departure to five minutes from now. This also fills the date and time
        // labels, which the pickers later parse.
        setNowTime();
        mFragment.getMapAsync(this);
    }

    /**
     * Registers again because onPause removes the observer. With both start and resume adding it,
     * the screen receives bike prices while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
    }

    /**
     * Binds every view. It must run before setNowTime and onMapReady, which write to these labels.
     */
    private void findView() {
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_time = (TextView) findViewById(R.id.tv_time);
        img_location = (ImageView) findViewById(R.id.img_location);
        tv_text = (TextView) findViewById(R.id.tv_text);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_taxi = (TextView) findViewById(R.id.tv_taxi);
        tv_taxi2 = (TextView) findViewById(R.id.tv_taxi2);
        tv_transit = (TextView) findViewById(R.id.tv_transit);
        tv_transit2 = (TextView) findViewById(R.id.tv_transit2);
        tv_bike = (TextView) findViewById(R.id.tv_bike);
        tv_bike2 = (TextView) findViewById(R.id.tv_bike2);
        tv_walk = (TextView) findViewById(R.id.tv_walk);
        tv_walk2 = (TextView) findViewById(R.id.tv_walk2);
        tv_car = (TextView) findViewById(R.id.tv_car);
        tv_car2 = (TextView) findViewById(R.id.tv_car2);
        ll_date = (LinearLayout) findViewById(R.id.ll_date);
        ll_time = (LinearLayout) findViewById(R.id.ll_time);
        ll_board = (LinearLayout) findViewById(R.id.ll_board);
        img_back = (ImageView) findViewById(R.id.img_back);
        img_change = (ImageView) findViewById(R.id.img_change);
        img_now = (ImageView) findViewById(R.id.img_now);
        img_taxi = (ImageView) findViewById(R.id.img_taxi);
        img_transit = (ImageView) findViewById(R.id.img_transit);
        img_bike = (ImageView) findViewById(R.id.img_bike);
        img_walk = (ImageView) findViewById(R.id.img_walk);
        img_car = (ImageView) findViewById(R.id.img_car);
    }

    /**
     * Sets the departure five minutes ahead and fills the labels as year/month/day and as
     * zero-padded HH:mm; for example, hour 9 and minute 5 give "09:05". Calendar months start at
     * 0, which is why 1 is added to the month.
     */
    private void setNowTime() {
        c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        c.add(Calendar.MINUTE, 5);
        time = c.getTimeInMillis();
        tv_date.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
        tv_time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    /**
     * Configures the map once it exists and centres it on the last stored location, or on a fixed
     * coordinate when none is stored. It then starts location tracking, fills the start address if
     * it is empty, and begins planning when both endpoints are known. Click listeners are attached
     * only here, so icon taps cannot reach mMap before it is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (DataManager.getInstance().getLocation() != null) {
            myLocation = DataManager.getInstance().getLocation();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),
                    myLocation.getLongitude()), 15));
        } else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15));
        // Keeps myLocation current for the locate button. This runs alongside the map's own
        // location listener, which is set on the next line.
        LocationGetManager.getInstance().startMyLocationGet(this, l -> myLocation = l);
        mMap.setOnMyLocationChangeListener(this);
        // With no start address from the intent, the stored location is reverse-geocoded into the
        // start address.
        if (tv_start.length() <= 0 && DataManager.getInstance().getLocation() != null) {
            setStartAddress(DataManager.getInstance().getLocation().getLatitude(),
                    DataManager.getInstance().getLocation().getLongitude());
        }
        // When both ends are already known, isFirst is cleared so that the first location fix does
        // not plan a second time.
        if (tv_start.length() > 0 && end.lat != null && end.lng != null) {
            isFirst = false;
            ll_board.setVisibility(View.VISIBLE);
            // Any requested mode other than -1 skips the driving request here; value 3 starts from
            // the walk icon instead, below.
            if (transitMode == -1)
                doDirection(0);
        }
        setListen();
        // Opening on walk simulates a tap on the walk icon. This highlights the icon and starts
        // the walking request if its label shows "-".
        if (transitMode == 3)
            img_walk.performClick();
    }

    /**
     * Reverse-geocodes a point into the start address, using the first line of the first match.
     * Any failure, including an empty result list or a geocoder error, is swallowed and leaves
     * start unchanged, because the address is read before any field is assigned.
     */
    private void setStartAddress(double lat, double lng) {
        try {
            List<Address> address = new Geocoder(this).getFromLocation(lat, lng, 1);
            start.address = address.get(0).getAddressLine(0);
            start.lat = lat;
            start.lng = lng;
            tv_start.setText(start.address);
        } catch (Exception ex) {
        }
    }

    /**
     * Attaches every click handler; it is called from onMapReady.
     */
    private void setListen() {
        img_back.setOnClickListener(v -> onBackPressed());
        // Both address labels open GetAddressMapActivity with request code 110 and a point_mode
        // value, which onActivityResult uses to tell the start from the end.
        tv_start.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("point_mode", "settingViewStartMap");
            b.putBoolean("Oversea", false);
            b.putString("address", tv_start.getText().toString());
            startActivityForResult(new Intent(TravelPlanningMapActivity.this, GetAddressMapActivity.class)
                    .putExtras(b), 110);
        });
        tv_end.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("point_mode", "settingViewEndMap");
            b.putBoolean("Oversea", false);
            b.putString("address", tv_end.getText().toString());
            startActivityForResult(new Intent(TravelPlanningMapActivity.this, GetAddressMapActivity.class)
                    .putExtras(b), 110);
        });
        // Swaps both the label texts and the Point objects, so start and end stay paired with
        // their labels, then plans again from the driving request.
        img_change.setOnClickListener(v -> {
            String str = tv_start.getText().toString();
            tv_start.setText(tv_end.getText().toString());
            tv_end.setText(str);
            Point p = start;
            start = end;
            end = p;
            cleanDirection();
            doDirection(0);
        });
        ll_date.setOnClickListener(v -> showDateSettingPicker());
        ll_time.setOnClickListener(v -> showTimeSettingPicker());
        // Sets the departure to the current moment and turns isNow on, so later requests use the
        // clock time at the moment they are made.
        img_now.setOnClickListener(v -> {
            c.setTimeInMillis(System.currentTimeMillis());
            time = c.getTimeInMillis();
            isNow = true;
            tv_date.setText(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
            tv_time.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
            cleanDirection();
            doDirection(0);
        });
        // Pans to myLocation when the network location provider is on; otherwise asks the user to
        // enable location.
        img_location.setOnClickListener(v -> {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (myLocation != null)
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),
                            myLocation.getLongitude()), 15));
                else
                    Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
            } else
                DialogManager.getInstance().askLocation(this);
        });
        // Continues with whichever mode icon shows its highlighted drawable, provided its time
        // label holds a real result: a length above 1 excludes the "-" placeholder. Taxi opens the
        // order form and bike opens the transport route search. Transit, walk and car open
        // RouteMapActivity with types 1, 3 and 4.
        tv_ok.setOnClickListener(v -> {
            if (img_taxi.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_taxi3).getConstantState() &&
                    tv_taxi.length() > 1 && !tv_taxi.getText().toString().equals(getString(R.string.unable_plan))) {
                switchToOrderPostFragment();
            } else if (img_transit.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_transit2).getConstantState() &&
                    tv_transit.length() > 1 && !tv_transit.getText().toString().equals(getString(R.string.unable_plan))) {
                changeToRouteMapActivity(1);
            } else if (img_bike.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_bike3).getConstantState() &&
                    tv_bike.length() > 1 && !tv_bike.getText().toString().equals(getString(R.string.unable_plan))) {
                switchToTransportRouteSearchFragment();
            } else if (img_walk.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_walk3).getConstantState() &&
                    tv_walk.length() > 1 && !tv_walk.getText().toString().equals(getString(R.string.unable_plan))) {
                changeToRouteMapActivity(3);
            } else if (img_car.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_car3).getConstantState() &&
                    tv_car.length() > 1 && !tv_car.getText().toString().equals(getString(R.string.unable_plan))) {
                changeToRouteMapActivity(4);
            }
        });
        img_taxi.setOnClickListener(clickListener);
        img_transit.setOnClickListener(clickListener);
        img_bike.setOnClickListener(clickListener);
        img_walk.setOnClickListener(clickListener);
        img_car.setOnClickListener(clickListener);
    }

    /**
     * Below 1000 m the whole metres are shown. Otherwise kilometres are passed as a float, so
     * 12345 m passes 12.345 to the km string.
     */
    private String setDistanceFormat(int value) {
        if (value < 1000)
            return getString(R.string.unit_meter2, value);
        else
            return getString(R.string.unit_km_with_space, value / 1000f);
    }

    /**
     * Builds a bike price request from the regions looked up for both address texts and from the
     * estimated ride time in minutes. The reply arrives later through update().
     */
    private void doBikePrice(double time) {
        BikePriceReq req = new BikePriceReq();
        req.region = new int[]{PTXArray.getRegion(tv_start.getText().toString()),
                PTXArray.getRegion(tv_end.getText().toString())};
        req.time = time;
        DataManager.getInstance().updateBikePriceData(req);
    }

    /**
     * Starts one directions request: type 0 is driving, 1 is transit and 2 is walking, and each
     * case first cancels the running task. When the departure is more than 9999 ms in the past, no
     * request is sent. Instead, all five time labels show the unable-to-plan text, and the
     * headline falls back to the plain name of the selected mode.
     */
    private void doDirection(int type) {
        if (isNow) time = System.currentTimeMillis();
        if (System.currentTimeMillis() - 9999 < time) {
            try {
                switch (type) {
                    case 0:
                        // Cancelling also stops a chain in progress, because a cancelled AsyncTask
                        // runs onCancelled instead of onPostExecute, and only onPostExecute starts
                        // the next request.
                        task.cancel(true);
                        task = new DirectionsTask();
                        // The departure is sent in whole seconds; for example, 123456789 ms
                        // becomes 123456.
                        task.execute(MessageFormat.format(directions, start.lat + "," + start.lng, end.lat + "," + end.lng,
                                "&departure_time=" + time / 1000, "&mode=driving", "&transit_routing_preference=less_walking"), "0");
                        break;
                    case 1:
                        task.cancel(true);
                        task = new DirectionsTask();
                        task.execute(MessageFormat.format(directions, start.lat + "," + start.lng, end.lat + "," + end.lng,
                                "&departure_time=" + time / 1000, "&mode=transit", "&transit_routing_preference=less_walking"), "1");
                        break;
                    case 2:
                        task.cancel(true);
                        task = new DirectionsTask();
                        // Walking is the only request for bike and walk; its reply fills both.
                        task.execute(MessageFormat.format(directions, start.lat + "," + start.lng, end.lat + "," + end.lng,
                                "&departure_time=" + time / 1000, "&mode=walking", "&transit_routing_preference=less_walking"), "2");
                        break;
                }
            } catch (Exception ex) {
            }
        } else {
            tv_taxi.setText(getString(R.string.unable_plan));
            if (img_taxi.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_taxi3).getConstantState())
                tv_text.setText(getString(R.string.taxi));
            tv_car.setText(getString(R.string.unable_plan));
            if (img_car.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_car3).getConstantState())
                tv_text.setText(getString(R.string.car));
            tv_transit.setText(getString(R.string.unable_plan));
            if (img_transit.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_transit2).getConstantState())
                tv_text.setText(getString(R.string.mass_transit));
            tv_bike.setText(getString(R.string.unable_plan));
            if (img_bike.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_bike3).getConstantState())
                tv_text.setText(getString(R.string.bike));
            tv_walk.setText(getString(R.string.unable_plan));
            if (img_walk.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_walk3).getConstantState())
                tv_text.setText(getString(R.string.walk));
        }
    }

    /**
     * Cancels the running request, puts the "-" placeholder back on the labels and clears the map.
     * The click handler and the chain in onPostExecute read this placeholder as a missing result,
     * so it must be restored before planning again.
     */
    private void cleanDirection() {
        task.cancel(true);
        tv_taxi.setText("-");
        tv_taxi2.setText("-");
        tv_transit.setText("-");
        tv_transit2.setText("-");
        tv_bike.setText("-");
        tv_bike2.setText("-");
        tv_walk.setText("-");
        tv_car.setText("-");
        tv_car2.setText("-");
        mMap.clear();
    }

    /**
     * Opens a date picker preset from the date label and limited to today onward. A chosen date
     * keeps the time of day already in c, turns isNow off and plans again.
     */
    private void showDateSettingPicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = (view, year, month, dayOfMonth) -> {
            c.set(year, month, dayOfMonth);
            time = c.getTimeInMillis();
            isNow = false;
            tv_date.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            cleanDirection();
            doDirection(0);
        };
        // Splits the "year/month/day" label at its first and last slash. The month is reduced by
        // one because the picker takes 0-based months.
        String strYear = tv_date.getText().toString().substring(0, tv_date.getText().toString().indexOf("/")),
                strMonth = tv_date.getText().toString().substring(tv_date.getText().toString().indexOf("/") + 1,
                        tv_date.getText().toString().lastIndexOf("/")),
                strDay = tv_date.getText().toString().substring(tv_date.getText().toString().lastIndexOf("/") + 1);
        DatePickerDialog dialog = new DatePickerDialog(TravelPlanningMapActivity.this, listener,
                Integer.valueOf(strYear), Integer.valueOf(strMonth) - 1, Integer.valueOf(strDay));
        dialog.getDatePicker().setCalendarViewShown(false);
        // The minimum is the current instant, so earlier days cannot be picked.
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.show();
    }

    /**
     * Opens a 24-hour time picker preset from the HH:mm label. A chosen time is applied to the
     * date already in c. A past time only shows a warning here, and the replanning that follows
     * then marks every mode as unable to plan.
     */
    private void showTimeSettingPicker() {
        TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute) -> {
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
            time = c.getTimeInMillis();
            isNow = false;
            tv_time.setText(String.format("%02d:%02d", hourOfDay, minute));
            if (System.currentTimeMillis() - 9999 >= time)
                Toast.makeText(this, getString(R.string.start_time_before_now_error), Toast.LENGTH_SHORT).show();
            cleanDirection();
            doDirection(0);
        };
        // Parses the label around its colon; for example, "09:05" gives 9 and 5.
        String strHour = tv_time.getText().toString().substring(0, tv_time.getText().toString().indexOf(":")),
                strMinute = tv_time.getText().toString().substring(tv_time.getText().toString().lastIndexOf(":") + 1);
        new TimePickerDialog(TravelPlanningMapActivity.this, listener, Integer.valueOf(strHour),
                Integer.valueOf(strMinute), true).show();
    }

    /**
     * Handles only the first fix the map reports: it recentres the map, fills an empty start
     * address from the fix, shows the result board and starts planning. Later fixes are ignored
     * because isFirst stays false.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (isFirst) {
            isFirst = false;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
                    location.getLongitude())));
            if (start.address.equals(""))
                setStartAddress(location.getLatitude(), location.getLongitude());
            ll_board.setVisibility(View.VISIBLE);
            doDirection(0);
        }
    }

    /**
     * Opens the order form in BNContentActivity with both endpoints and the departure in
     * milliseconds as goTime, all nested under the "Bundle" extra.
     */
    private void switchToOrderPostFragment() {
        Intent intent = new Intent(TravelPlanningMapActivity.this, BNContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.OrderPostFragment);
        bundle.putInt("region", 1);
        bundle.putBoolean("postMode", true);
        bundle.putString("startAddr", start.address);
        bundle.putDouble("startLat", start.lat);
        bundle.putDouble("startLng", start.lng);
        bundle.putString("endAddr", end.address);
        bundle.putDouble("endLat", end.lat);
        bundle.putDouble("endLng", end.lng);
        bundle.putLong("goTime", time);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Opens the transport route search with the trip and the departure; this is where a bike
     * selection continues.
     */
    private void switchToTransportRouteSearchFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.TransportRouteSearchFragment);
        bundle.putInt("type", 2);
        bundle.putString("startAddress", start.address);
        bundle.putDouble("startLat", start.lat);
        bundle.putDouble("startLng", start.lng);
        bundle.putString("endAddress", end.address);
        bundle.putDouble("endLat", end.lat);
        bundle.putDouble("endLng", end.lng);
        bundle.putLong("goTime", time);
        Intent it = new Intent(TravelPlanningMapActivity.this, BNContentActivity.class);
        startActivity(it.putExtra("Bundle", bundle));
    }

    /**
     * Passes a mode's stored routes JSON to RouteMapActivity. Mode 1 uses the transit reply and
     * mode 3 the walking reply. Every other mode, including car's 4, falls through to the driving
     * reply.
     */
    private void changeToRouteMapActivity(int mode) {
        Bundle b = new Bundle();
        b.putInt("type", mode);
        JSONArray json;
        switch (mode) {
            default:
            case 0:
            case 2:
                json = carJSONArray;
                break;
            case 3:
                json = walkJSONArray;
                break;
            case 1:
                json = transitJSONArray;
                break;
        }
        b.putString("routeJsonArray", json.toString());
        startActivity(new Intent(this, RouteMapActivity.class).putExtras(b));
    }

    /**
     * Formats a duration given in minutes. Whole days come from hour / 24, and the remaining hours
     * or minutes are rounded by the "#" format. For example, 1500 gives 1 day and 1 hour, 90.4
     * gives 1 hour and 30 minutes, and 45.6 gives 46 minutes.
     */
    private void setTimeFormat(TextView tv, double duration) {
        DecimalFormat format = new DecimalFormat("#");
        double hour = duration / 60;
        if (hour / 24 >= 1) {
            int day = (int) (hour / 24);
            tv.setText(getString(R.string.unit_day_hour, String.valueOf(day), format.format(hour % 24)));
        } else if (duration >= 60) {
            tv.setText(getString(R.string.unit_hour_min3, String.valueOf((int) hour), format.format(duration % 60)));
        } else
            tv.setText(getString(R.string.unit_minute2, format.format(duration)));
    }

    /**
     * Estimates the taxi fare for a distance in metres. A city name is cut from the start address
     * text, and EstimatePrice turns it into an index together with the language flag. The price is
     * then looked up with that index and the time label. The value shown is that price times 1.1,
     * rounded, so a price of 200 shows 220.
     */
    private void taxiPrice(int meter) {
        EstimatePrice estimatePrice = new EstimatePrice();
        String lang = DataManager.getInstance().getSP().getLanguage(), city = "";
        // For Chinese the city is the text before the first of two marker characters, checked in
        // order; when neither is present, a fixed default is used.
        if (lang.equals("zh")) {
            if (tv_start.getText().toString().contains("縣"))
                city = tv_start.getText().toString().substring(0, tv_start.getText().toString().indexOf("縣"));
            else if (tv_start.getText().toString().contains("市"))
                city = tv_start.getText().toString().substring(0, tv_start.getText().toString().indexOf("市"));
            else
                city = "台北";
        } else {
            // For other languages, the comma-separated part that mentions "County" wins, then one
            // that mentions "City", and otherwise the first part is used.
            String[] addressParts = tv_start.getText().toString().split(",");
            int i;
            for (i = 0; i < addressParts.length; i++) {
                if (addressParts[i].contains("County")) {
                    break;
                }
            }
            if (i == addressParts.length)
                for (i = 0; i < addressParts.length; i++)
                    if (addressParts[i].contains("City"))
                        break;
            if (i == addressParts.length)
                i = 0;
            // The substring drops the first character, which is the space left after the comma,
            // and the space before the keyword; for example, " Sample City" gives "Sample".
            if (addressParts[i].contains("County"))
                city = addressParts[i].substring(1, addressParts[i].indexOf("County") - 1);
            else if (addressParts[i].contains("City"))
                city = addressParts[i].substring(1, addressParts[i].indexOf("City") - 1);
            else
                city = "Taipei";
        }
        int index = estimatePrice.getIndex(city, lang.equals("zh"));
        int price = estimatePrice.getPrice(meter, index, tv_time.getText().toString());
        DecimalFormat format = new DecimalFormat("#");
        tv_taxi2.setText(format.format(price * 1.1) + getString(R.string.nt));
    }

    /**
     * Draws one stored route on a cleared map; type 0 is taxi, 1 transit, 2 bike, 3 walk and 4
     * car. It places A and B markers at the ends of the first leg, fits the camera to the route,
     * adds node markers between transit steps, and draws one coloured line per step. The reply for
     * the type must already be stored, which is why callers check the label first.
     */
    private void showRoute(int type) {
        mMap.clear();
        DirectionsRes result = null;
        switch (type) {
            case 0:
                result = driverRes;
                break;
            case 1:
                result = transitRes;
                break;
            case 2:
                result = bikeRes;
                break;
            case 3:
                result = walkRes;
                break;
            case 4:
                result = carRes;
                break;
        }
        LatLng position = new LatLng(result.routes[0].legs[0].start_location.lat, result.routes[0].legs[0].start_location.lng);
        MarkerOptions markerOptions = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_a));
        mMap.addMarker(markerOptions);
        position = new LatLng(result.routes[0].legs[0].end_location.lat, result.routes[0].legs[0].end_location.lng);
        markerOptions = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_b));
        mMap.addMarker(markerOptions);
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Beyond 50 km only the two ends set the bounds. Shorter routes include the ends of
            // every step, and transit also includes the nested sub-steps.
            if (result.routes[0].legs[0].distance.value > 50 * 1000) {
                builder.include(new LatLng(result.routes[0].legs[0].start_location.lat, result.routes[0].legs[0].start_location.lng));
                builder.include(new LatLng(result.routes[0].legs[0].end_location.lat, result.routes[0].legs[0].end_location.lng));
            } else {
                if (type == 1) {
                    for (int i = 0; i < result.routes[0].legs[0].steps.length; i++) {
                        builder.include(new LatLng(result.routes[0].legs[0].steps[i].start_location.lat, result.routes[0].legs[0].steps[i].start_location.lng));
                        builder.include(new LatLng(result.routes[0].legs[0].steps[i].end_location.lat, result.routes[0].legs[0].steps[i].end_location.lng));
                        if (result.routes[0].legs[0].steps[i].steps != null)
                            for (int j = 0; j < result.routes[0].legs[0].steps[i].steps.length; j++) {
                                builder.include(new LatLng(result.routes[0].legs[0].steps[i].steps[j].start_location.lat, result.routes[0].legs[0].steps[i].steps[j].start_location.lng));
                                builder.include(new LatLng(result.routes[0].legs[0].steps[i].steps[j].end_location.lat, result.routes[0].legs[0].steps[i].steps[j].end_location.lng));
                            }
                    }
                } else {
                    for (Step step : result.routes[0].legs[0].steps) {
                        builder.include(new LatLng(step.start_location.lat, step.start_location.lng));
                        builder.include(new LatLng(step.end_location.lat, step.end_location.lng));
                    }
                }
            }
            // Building the bounds or moving the camera can throw, for instance when no point was
            // included. The route is then still drawn, just without the camera move.
            LatLngBounds bounds = builder.build();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The camera area is 2.2 screen widths wide and one screen tall, with padding of 0.7
            // widths; on a 1080 px wide screen that is 2376 px wide with 756 px padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) ((double) metrics.widthPixels * 2.2), metrics.heightPixels, (int) (metrics.widthPixels * 0.7));
            mMap.moveCamera(cu);
        } catch (Exception exception) {
        }
        // Transit gets a node marker at the end of every step except the last, where marker B
        // already stands. Each is width/20 by width/15, which is 54 by 72 on a 1080 px screen.
        if (type == 1)
            for (int i = 0; i < result.routes[0].legs[0].steps.length - 1; i++) {
                MarkerOptions options = new MarkerOptions().position(new LatLng(result.routes[0].legs[0].steps[i].end_location.lat, result.routes[0].legs[0].steps[i].end_location.lng)).anchor(0.5f, 0.5f);
                options.icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.creatMarker(this, R.drawable.ic_directions_map_node, width / 20, width / 15)));
                mMap.addMarker(options);
            }
        // Each step is decoded from its encoded polyline and coloured according to its travel
        // mode.
        for (Step step : result.routes[0].legs[0].steps) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(PolyUtil.decode(step.polyline.points));
            switch (step.travel_mode) {
                case "DRIVING":
                    // Car and taxi both draw driving steps, so the route type picks the colour.
                    if (type == 4) {
                        polylineOptions.color(Color.parseColor("#A9A9A9"));
                    } else {
                        polylineOptions.color(Color.parseColor("#55a52c"));
                    }
                    break;
                // Walking steps are dashed in 60 px runs. Bike routes, which come from the walking
                // reply, get a colour of their own.
                case "WALKING":
                    if (type == 2) {
                        polylineOptions.color(Color.parseColor("#990099"));
                    } else {
                        polylineOptions.color(Color.parseColor("#0070bb"));
                    }
                    polylineOptions.pattern(Arrays.asList(new PatternItem[]{new Dash(60), new Gap(60)}));
                    break;
                // Any other travel mode is coloured by its transit vehicle type; vehicle types not
                // listed keep the default colour.
                default:
                    switch (step.transit_details.line.vehicle.type) {
                        case "BUS":
                            polylineOptions.color(Color.parseColor("#76d3d5"));
                            break;
                        case "SUBWAY":
                            // unknown lines keep the default polyline color
                            String color = null;
                            // Subway lines are matched by name, and some pairs of names map to the
                            // same colour.
                            switch (step.transit_details.line.name) {
                                case "板南線":
                                    color = "#0a59ae";
                                    break;
                                case "松山新店線":
                                    color = "#107547";
                                    break;
                                case "新北投支線":
                                    color = "#ef9298";
                                    break;
                                case "小碧潭支線":
                                    color = "#cfdb00";
                                    break;
                                case "淡水信義線":
                                case "紅線":
                                    color = "#d90023";
                                    break;
                                case "文湖線":
                                    color = "#b57a25";
                                    break;
                                case "中和新蘆線":
                                case "橘線":
                                    color = "#f5a818";
                                    break;
                                case "機場線":
                                    color = "#a20067";
                                    break;
                                case "環狀線":
                                    color = "#FEDB00";
                                    break;
                            }
                            if (color != null)
                                polylineOptions.color(Color.parseColor(color));
                            break;
                        case "HIGH_SPEED_TRAIN":
                            polylineOptions.color(Color.parseColor("#de5209"));
                            break;
                        case "LONG_DISTANCE_TRAIN":
                            polylineOptions.color(Color.parseColor("#0211bb"));
                            break;
                    }
            }
            // Line width scales with the screen; 1080 px gives 21 px after integer division.
            polylineOptions.width(width / 50);
            mMap.addPolyline(polylineOptions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
    }

    /**
     * Stops receiving bike price updates while the screen is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * Receives DataManager notifications and uses only a BikePriceRes with status 0. Its text up
     * to the first newline is posted to the UI thread into the bike price label, so "30\nmore"
     * shows "30".
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof BikePriceRes) {
            BikePriceRes res = (BikePriceRes) arg;
            if (res.status == 0) {
                runOnUiThread(() -> {
                    if (res.result.contains("\n"))
                        tv_bike2.setText(res.result.substring(0, res.result.indexOf("\n")));
                    else
                        tv_bike2.setText(res.result);
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * Fetches one directions URL off the main thread. Back on the main thread, it stores and shows
     * the reply for the mode given as the second execute argument, then starts the next request in
     * the chain.
     */
    private class DirectionsTask extends AsyncTask<String, Void, JSONArray> {

        /**
         * Request type "0", "1" or "2", copied from the second execute argument in doInBackground
         * and read in onPostExecute.
         */
        String mode;

        @Override
        protected JSONArray doInBackground(String... urls) {
            // keep the API key out of the log
            Method.logE("GoogleMapRouteGetRequest", urls[0].replaceAll("key=[^&]*", "key=***"));
            mode = urls[1];
            // Any status other than OK, and any parse failure, leaves the empty array, which
            // onPostExecute treats as no route.
            String jsonData = HttpMethod.httpGet(urls[0]);
            JSONArray array = new JSONArray();
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                if (jsonObject.getString("status").equals("OK")) {
                    array = jsonObject.getJSONArray("routes");
                }
            } catch (Exception e) {
            }
            return array;
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
            // With no routes, the time labels of the modes this request serves show
            // unable-to-plan, and the headline drops the distance if one of those modes is
            // selected.
            if (array.length() < 1) {
                switch (mode) {
                    case "0":
                        tv_taxi.setText(getString(R.string.unable_plan));
                        if (img_taxi.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_taxi3).getConstantState())
                            tv_text.setText(getString(R.string.taxi));
                        tv_car.setText(getString(R.string.unable_plan));
                        if (img_car.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_car3).getConstantState())
                            tv_text.setText(getString(R.string.car));
                        break;
                    case "1":
                        tv_transit.setText(getString(R.string.unable_plan));
                        if (img_transit.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_transit2).getConstantState())
                            tv_text.setText(getString(R.string.mass_transit));
                        break;
                    case "2":
                        tv_bike.setText(getString(R.string.unable_plan));
                        if (img_bike.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_bike3).getConstantState())
                            tv_text.setText(getString(R.string.bike));
                        tv_walk.setText(getString(R.string.unable_plan));
                        if (img_walk.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_walk3).getConstantState())
                            tv_text.setText(getString(R.string.walk));
                        break;
                }
            } else {
                try {
                    // Gson parses the routes wrapped back inside an object with a routes field,
                    // which matches DirectionsRes.
                    DirectionsRes res = new Gson().fromJson("{\"routes\":" + array.toString() + "}", DirectionsRes.class);
                    // An empty end label is filled with the address the service reports for the
                    // end of the first leg.
                    if (tv_end.getText().toString().length() < 1) {
                        end.address = res.routes[0].legs[0].end_address;
                        tv_end.setText(end.address);
                    }
                    switch (mode) {
                        case "0":
                            driverRes = res;
                            // Duration seconds become minutes; for example, 1500 s gives 25.
                            double duration = res.routes[0].legs[0].duration.value / 60.0;
                            setTimeFormat(tv_taxi, duration);
                            taxiPrice(res.routes[0].legs[0].distance.value);
                            // The route is redrawn only when taxi is the selected mode, so a reply
                            // arriving in the background does not replace another mode's route.
                            if (img_taxi.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_taxi3).getConstantState()) {
                                if (!tv_taxi.getText().toString().equals(TravelPlanningMapActivity.this.getString(R.string.unable_plan)))
                                    tv_text.setText(getString(R.string.taxi) + " (" +
                                            setDistanceFormat(driverRes.routes[0].legs[0].distance.value) + ")");
                                else
                                    tv_text.setText(getString(R.string.taxi));
                                showRoute(0);
                            }

                            // The same driving reply also serves car, whose price is computed
                            // below.
                            carRes = res;
                            carJSONArray = array;
                            setTimeFormat(tv_car, duration);
                            DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
                            // The distance is rounded to one decimal of a kilometre and then
                            // multiplied by 4. For example, 12345 m gives "12.3", then 49.2, which
                            // displays as "49". The value is reparsed from the formatted text, so
                            // it is formatted with Locale.ROOT symbols to keep '.' as the separator.
                            double price = Double.parseDouble(format.format(res.routes[0].legs[0].distance.value / 1000f)) * 4;
                            format = new DecimalFormat("#");
                            tv_car2.setText(format.format(price) + getString(R.string.nt));
                            if (img_car.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_car3).getConstantState()) {
                                if (!tv_car.getText().toString().equals(getString(R.string.unable_plan)))
                                    tv_text.setText(getString(R.string.car) + " (" +
                                            setDistanceFormat(carRes.routes[0].legs[0].distance.value) + ")");
                                else
                                    tv_text.setText(getString(R.string.car));
                                showRoute(4);
                            }
                            break;
                        // The fare is optional in a transit reply, so the price label keeps "-"
                        // when it is absent.
                        case "1":
                            transitRes = res;
                            transitJSONArray = array;
                            setTimeFormat(tv_transit, res.routes[0].legs[0].duration.value / 60.0);
                            if (res.routes[0].fare != null)
                                tv_transit2.setText(res.routes[0].fare.value + getString(R.string.nt));
                            if (img_transit.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_transit2).getConstantState()) {
                                if (!tv_transit.getText().toString().equals(TravelPlanningMapActivity.this.getString(R.string.unable_plan)))
                                    tv_text.setText(getString(R.string.mass_transit) + " (" +
                                            setDistanceFormat(transitRes.routes[0].legs[0].distance.value) + ")");
                                else
                                    tv_text.setText(getString(R.string.mass_transit));
                                showRoute(1);
                            }
                            break;
                        case "2":
                            bikeRes = res;
                            // bike time is estimated as a third of the walking time
                            double time = res.routes[0].legs[0].duration.value / 180.0;
                            setTimeFormat(tv_bike, time);
                            // The ride time goes to the price request in minutes; for example, a
                            // 1800 s walk gives 10.
                            doBikePrice(time);
                            if (img_bike.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_bike3).getConstantState()) {
                                if (!tv_bike.getText().toString().equals(getString(R.string.unable_plan)))
                                    tv_text.setText(getString(R.string.bike) + " (" +
                                            setDistanceFormat(bikeRes.routes[0].legs[0].distance.value) + ")");
                                else
                                    tv_text.setText(getString(R.string.bike));
                                showRoute(2);
                            }

                            // The same walking reply fills walk with the unscaled time.
                            walkRes = res;
                            walkJSONArray = array;
                            setTimeFormat(tv_walk, res.routes[0].legs[0].duration.value / 60.0);
                            if (img_walk.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_walk3).getConstantState()) {
                                if (!tv_walk.getText().toString().equals(TravelPlanningMapActivity.this.getString(R.string.unable_plan)))
                                    tv_text.setText(getString(R.string.walk) + " (" +
                                            setDistanceFormat(walkRes.routes[0].legs[0].distance.value) + ")");
                                else
                                    tv_text.setText(getString(R.string.walk));
                                showRoute(3);
                            }
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            // Chains the next request whether this one succeeded or not. Driving leads to transit
            // while its label still shows "-", and transit leads to walking. Walking ends the
            // chain, unless the screen opened on walk; then transitMode is cleared and the driving
            // request starts.
            switch (mode) {
                case "0":
                    if (tv_transit.getText().toString().contains("-"))
                        doDirection(1);
                    break;
                case "1":
                    if (tv_bike.getText().toString().contains("-"))
                        doDirection(2);
                    break;
                case "2":
                    if (transitMode == 3) {
                        transitMode = -1;
                        doDirection(0);
                    }
                    break;
            }
        }
    }
}

/*
 * Shows one transit station on a map with a live board below it, for the kind of station given by
 * the "type" extra: metro (1), bike station (2), and two rail kinds (3 and 4) that use the TRA and
 * THSR endpoints. onCreate reads the launch extras, registers the activity as a DataManager
 * observer, builds the marker view and loads the map asynchronously, and onStart then starts the
 * loader for the current type. Results arrive two ways: PTXGet callbacks fill the metro and rail
 * lists directly, while DataManager requests (routes, bike counts, station records, train routes,
 * station lists) come back through update(). One CountDownTimer field holds whichever refresh loop
 * is running, and every timer setter cancels the previous one first. Metro screens fall back from
 * the live board or first/last times to per-route station timetables when a PTX reply is an empty
 * array.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Adapter.Transport.Rail.THSRLiveBoardAdapter;
import com.RenreTia.Ride.Adapter.Transport.Rail.TRATimetableBoardAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTFristLastTimetableAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTLiveBoardAdapter;
import com.RenreTia.Ride.Adapter.Transport.TransportMRTRouteAdapter;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.PTXArray;
import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationMetro.Station;
import com.RenreTia.Ride.DataType.StationMetro.StationMetroRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateReq;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordUpdateRes;
import com.RenreTia.Ride.DataType.StationTrain.StationTrainRes;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteReq;
import com.RenreTia.Ride.DataType.TRARoute.TRARouteRes;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroFirstLastTimetable;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroFrequency;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroLiveBoard;
import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroReq;
import com.RenreTia.Ride.DataType.Transport.Metro.RouteMetroRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyStationTimetableTrainDateRes;
import com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation.DailyTimetableStationRes;
import com.RenreTia.Ride.Fragment.Transport.StationInformationFragment;
import com.RenreTia.Ride.Fragment.Transport.TrafficTransferFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportMRTKaohsiungMapFragment;
import com.RenreTia.Ride.Fragment.Transport.TransportMRTTaipeiMapFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.LocationGetManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.RenreTia.Ride.Tools.Transport.PTXGet;
import com.RenreTia.Ride.Tools.ViewAnimation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.maps.model.TravelMode;

import java.util.TimeZone;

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
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so DataManager can deliver results to update(), and OnMapClickListener so a
 * tap on the map can hide the direction panel.
 */
public class StationMapActivity extends BaseActivity implements Observer, GoogleMap.OnMapClickListener {

    /**
     * Null until the getMapAsync callback in onCreate runs, so any listener that uses it depends
     * on the map having loaded.
     */
    private GoogleMap mMap;
    private MapFragment mFragment;

    private TextView predict_text, distance_text, liveboard_title
            , station_text, availableRent, availableReturn, tv_refreshTime;
    private LinearLayout bike_liveboard
            , subtitle_layout
            , station_info_btn, transport_info_btn
            , my_location_btn, station_time_listview_layout;
    private ConstraintLayout liveboard_switch
            , cl_direction;
    private ListView liveboard_listview, liveboard_listview2;

    private TransportMRTFristLastTimetableAdapter transportMRTFristLastTimetableAdapter;
    private TransportMRTRouteAdapter transportMRTRouteAdapter;
    private TransportMRTLiveBoardAdapter transportMRTLiveBoardAdapter;
    private THSRLiveBoardAdapter thsrLiveBoardAdapter;
    private TRATimetableBoardAdapter traTimetableBoardAdapter;
    /**
     * Shared by the metro, bike and train refresh loops. Each setter cancels whatever timer is
     * stored here before replacing it, and onStop and onDestroy cancel it too.
     */
    private CountDownTimer countDownTimer;
    private ImageView listopen, img_direction, loveIcon;

    /**
     * type selects the station kind and drives every switch in this class. region selects the
     * PTXArray.Metro index and is sent with route and record requests. ServiceType only chooses
     * the bike marker image.
     */
    private int type, region, ServiceType;
    /**
     * Number of station-timetable replies received in the current doMetroStationTimeTable round.
     * It is compared with the routeList size to detect the last reply.
     */
    private int count = 0;
    /**
     * stationID may hold several IDs joined by commas. update() replaces it with the merged list
     * for metro stations, and the metro loaders split it on commas.
     */
    private String stationID
            , lineID;
    private LatLng stationLatLng;
    private Location myLocation;
    private String address;
    private String stationName, stationNameEn, language, headSign, phone;
    /**
     * Per-route station timetables keyed by lineID + "," + the Chinese route name. The map is
     * created fresh for each route list, and refreshMetroTimeTable reads it without making new
     * requests.
     */
    private Map<String, MetroStationTimeTable> metroTimeTable;
    /**
     * isFirst limits the distance request to the first location fix. isLove mirrors the favorite
     * star. isTwoLine and isRouteMap change how destinations are matched against headSign.
     */
    private boolean isTwoLine, isFirst = false, isLove = false, isRouteMap;
    //For Map Marker
    private View markericon;
    /**
     * lock disables route-result handling in update() once the transfer fragment has been opened.
     * isDrivingDirection records that train routes were requested once, so later timetable reloads
     * reuse traRouteRes.
     */
    private boolean lock = false, isDrivingDirection = false;
    //For Taiwan Railway & THSR List
    private ArrayList<DailyTimetableStationRes.Result> dailyTimetableStationlist;
    private ArrayList<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> dailyStationTimetableList;
    //For Metro List
    private ArrayList<RouteMetroRes.Result> routeList = new ArrayList<>();
    private ArrayList<MetroFirstLastTimetable.firstLastTime> firstLastTimeList;
    private ArrayList<MetroFrequency.Frequency> frequencyList;
    private ArrayList<MetroLiveBoard.LiveBoard> liveBoardList;
    //For Taiwan Railway Direction
    private TRARouteRes traRouteRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_map);
        //1.Set Observer
        DataManager.getInstance().addObserver(this);
        // The loading dialog is dismissed later by whichever loader finishes for this type. For
        // type 4 the map callback also dismisses it.
        DialogManager.getInstance().showLoading(this);

        //2.Get data from other activity
        Bundle bundle = getIntent().getExtras();
        // type defaults to 1. Missing coordinates read as 0.0, which would put the marker at 0,0.
        type = bundle.getInt("type", 1);
        region = bundle.getInt("region");
        stationID = bundle.getString("stationID", "");
        lineID = bundle.getString("lineID", "");
        stationName = bundle.getString("stationName", "");
        stationNameEn = bundle.getString("stationNameEn", "");
        address = bundle.getString("address", "");
        headSign = bundle.getString("headSign", "");
        isTwoLine = bundle.getBoolean("isTwoLine", false);
        isRouteMap = bundle.getBoolean("isRouteMap", false);
        stationLatLng = new LatLng(bundle.getDouble("Lat"), bundle.getDouble("Lng"));
        ServiceType = bundle.getInt("ServiceType", 0);

        // Falls back to "zh" when the stored language cannot be read, so Chinese names are shown
        // everywhere.
        try {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e) {
            language = "zh";
        }

        //3.Get data for myself
        if (type == 1) DataManager.getInstance()
                .getLocalData(StationMetroRes.class);

        // The action bar is set up before doStationRecord runs below, so loveIcon exists before
        // any StationRecordRes can reach update().
        setActionBar();
        // Must run before anything below touches station_text, distance_text, liveboard_title or
        // mFragment.
        findView();

        // In a non-Chinese language the English name is shown only when one is present; otherwise
        // the Chinese name is shown.
        if (language.contains("zh")) station_text.setText(stationName);
        else {
            if (stationNameEn != null && stationNameEn.length() > 0)
                station_text.setText(stationNameEn);
            else station_text.setText(stationName);
        }

        // The distance and time come from the caller. If the distance is empty or equals the
        // estimating text, the first location fix calls doDistanceGet to replace them.
        distance_text.setText(bundle.getString("distance"), null);
        predict_text.setText(bundle.getString("predict"), null);

        //3.Post data
        doStationRecord();

        //4. Set
        switch (type) {
            // Metro: the round marker view is inflated here and filled with the station name
            // later, in the map callback.
            case 1:
                liveboard_title.setText(getString(R.string.timetable_for_mrt));
                View view = View.inflate(this, R.layout.transport_circle_btn, null);
                markericon = view; //For Marker
                break;
            case 2:
                // Bike: the rent and return counts on the pin are hidden, so the marker shows only
                // the station image. ServiceType picks that image: 1, 2, or the default for any
                // other value.
                View view2 = View.inflate(this, R.layout.transport_bicycle_btn, null);
                TextView rentNumber = view2.findViewById(R.id.rent_number);
                TextView returnNumber = view2.findViewById(R.id.return_number);
                ImageView img_bicycle = view2.findViewById(R.id.img_bicycle);
                markericon = view2; //For Marker

                if (ServiceType == 1)
                    img_bicycle.setImageResource(R.drawable.transport_bicycle_station1);
                else if (ServiceType == 2)
                    img_bicycle.setImageResource(R.drawable.transport_bicycle_station2);
                else img_bicycle.setImageResource(R.drawable.transport_bicycle_station);

                rentNumber.setVisibility(View.GONE);
                returnNumber.setVisibility(View.GONE);

                liveboard_title.setText(getString(R.string.instant_park_info));
                TextView textView1 = (TextView) findViewById(R.id.liveboard_subtitle1);
                textView1.setText(getString(R.string.borrowable));
                TextView textView2 = (TextView) findViewById(R.id.liveboard_subtitle2);
                textView2.setText(getString(R.string.parking));
                break;
            // Rail: shows the departure-time subtitle and loads the local station list, so
            // update() can find this station's phone number.
            case 3:
            case 4:
                if (type == 3)
                    liveboard_title.setText(getString(R.string.timetable_for_tra));
                else {
                    liveboard_title.setText(getString(R.string.timetable_for_thsr));
                }
                View view3 = findViewById(R.id.liveboard_subtitle);
                view3.setVisibility(View.VISIBLE);
                TextView textView3 = (TextView) findViewById(R.id.liveboard_subtitle2);
                textView3.setText(getString(R.string.departure_time));

                //Get Local File
                DataManager.getInstance().getLocalData(StationTrainRes.class);
                break;
        }

        // Listeners are attached before the map is ready. The subtitle and location-button taps
        // call mMap, which stays null until the map callback below runs.
        setListen();

        //5.Init Map
        mFragment.getMapAsync(map -> {
            mMap = map;
            mMap.setMyLocationEnabled(true);
            // The map's own location button is hidden. my_location_btn does that job instead,
            // using the last fix stored in myLocation.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            mMap.setOnMapClickListener(this);
            // Centers the camera on the station at zoom 15 before any marker is added.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 15));

            MarkerOptions marker = new MarkerOptions();
            switch (type) {
                case 1:
                    TextView station = (TextView) markericon.findViewById(R.id.station);
                    // The background drawable is chosen from lineID, or from stationID when lineID
                    // is empty.
                    station.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable(lineID.equals("") ? stationID : lineID, stationName));
                    setMarkerTextDisplay(station, stationName, stationNameEn);
                    // An anchor of 0.5,0.5 centers the round icon on the station point.
                    marker.position(stationLatLng)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(StationMapActivity.this, markericon)));
                    mMap.addMarker(marker);
                    break;
                case 2:
                    // An anchor of 0.5,1.0 puts the bottom middle of the pin on the station point.
                    marker.position(stationLatLng)
                            .anchor(0.5f, 1.0f)
                            .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(StationMapActivity.this, markericon)));
                    mMap.addMarker(marker);
                    break;
                case 3:
                case 4:
                    marker.position(stationLatLng)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(type == 3 ? R.drawable.transport_train_station : R.drawable.transport_rail_station));
                    mMap.addMarker(marker);

                    // Type 4 dismisses loading as soon as the map is ready. The other types
                    // dismiss it when their data arrives.
                    if (type == 4)
                        DialogManager.getInstance().cancelLoading();
                    break;
            }

            //Get Location
            LocationGetManager.getInstance().startMyLocationGet(StationMapActivity.this, myCurrentLocation -> {
                // Every fix updates myLocation. The location button and later station-record
                // requests use that value.
                myLocation = myCurrentLocation;
                //Get Distance
                if (!isFirst) {
                    isFirst = true;
                    // Distance is computed only when the caller did not supply it, or when it
                    // still shows the estimating text.
                    if (distance_text.getText().equals("") || distance_text.getText().equals(getString(R.string.estimating)))
                        doDistanceGet();
                }
            });

            //Marker Click
            mMap.setOnMarkerClickListener(marker1 -> {
                // Shows the direction panel only when it is hidden. The map-click listener is
                // registered again because onMapClick removes it after hiding the panel.
                if (cl_direction.getVisibility() == View.GONE) {
                    cl_direction.setVisibility(View.VISIBLE);
                    ViewAnimation.slideLeft(StationMapActivity.this, cl_direction, 100L, animationStatus -> {
                        //Nothing
                    });

                    mMap.setOnMapClickListener(StationMapActivity.this);
                }

                // Returning true consumes the click, so the map does not run its default marker
                // behavior of showing an info window and moving the camera.
                return true;
            });
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is added again in onStart because onStop removes it. Each onStart also
        // restarts the data load for the current type.
        DataManager.getInstance().addObserver(this);

        switch (type) {
            case 1:
                // Region 4, and lines whose ID contains "BR" or "Y", use first/last times together
                // with frequencies. Every other metro station uses the live board. Both paths fall
                // back to route timetables on an empty reply.
                if (region == 4 || lineID.contains("BR") || lineID.contains("Y"))
                    doMetroFirstLastTimetable();
                else
                    doMetroLiveBoard();
                break;
            case 2:
                doStationBike();
                break;
            case 3:
            case 4:
                doDailyTimetableStation();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        DataManager.getInstance().deleteObserver(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // onFinish is called by hand after cancel, so the label switches to the "refresh page"
            // message while the screen is stopped.
            countDownTimer.onFinish();
        }
    }

    /**
     * Also called after a fragment is popped. It restores the title and attaches the back,
     * favorite and extra-button listeners again.
     */
    private void setActionBar() {
        if (language.contains("zh")) setTitle(stationName);
        else {
            if (stationNameEn != null && stationNameEn.length() > 0) setTitle(stationNameEn);
            else setTitle(stationName);
        }

        //Back
        setBack(true).setOnClickListener(view -> onBackPressed());

        //Favorite
        loveIcon = setButton(1, R.drawable.transport_star_icon2);
        loveIcon.setOnClickListener(v -> {
            // A user who is not logged in is sent to the login screen, and the favorite is left
            // unchanged.
            if (!DataManager.getInstance().getSP().getIsLogin()) changeToLoginFragment();
            else {
                // Mode 4 removes and mode 3 adds the favorite. The star and isLove flip right
                // away, before the server answers. Once a mode 3 or 4 update succeeds, update()
                // fetches the records again.
                if (isLove) {
                    doStationRecordUpdate(4);
                    loveIcon.setImageResource(R.drawable.transport_star_icon2);

                    Toast.makeText(this, getString(R.string.favorite_delete), Toast.LENGTH_SHORT).show();
                } else {
                    doStationRecordUpdate(3);
                    loveIcon.setImageResource(R.drawable.transport_star_icon3);

                    Toast.makeText(this, getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
                }
                isLove = !isLove;
            }
        });

        //Other Btn
        if (type == 3 || type == 4) {
            ImageView changeIcon = setButton(2, type == 1 ? R.drawable.transport_map_icon : R.drawable.transport_history_icon4);
            // With no fragment on the back stack, the button opens the train timetable search.
            // With exactly one fragment, it pops it, restores the title and refreshes the favorite
            // state.
            changeIcon.setOnClickListener(view -> {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() < 1) {
                    if (type == 1) {
                        switch (region) {
                            case 6:
                            case 24:
                                switchTo(new TransportMRTKaohsiungMapFragment(), null);
                                break;
                            default:
                                switchTo(new TransportMRTTaipeiMapFragment(), null);
                                break;
                        }
                    } else {
                        // The TRA timetable search waits until the train route result has arrived.
                        if (type == 3 && traRouteRes == null)
                            return;
                        changeToTimeTableFragment();
                    }
                } else if (fm.getBackStackEntryCount() == 1) {
                    fm.popBackStack();
                    setActionBar();

                    doStationRecord();
                }
            });
        }
    }

    private void findView() {
        // The map is a platform MapFragment, so it is found through getFragmentManager and not the
        // support manager used for the other fragments.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        liveboard_switch = (ConstraintLayout) findViewById(R.id.liveboard_switch);
        listopen = (ImageView) findViewById(R.id.listopen);
        liveboard_listview = (ListView) findViewById(R.id.liveboard_listview);
        liveboard_listview2 = (ListView) findViewById(R.id.liveboard_listview2);
        availableRent = (TextView) findViewById(R.id.availableRent);
        availableReturn = (TextView) findViewById(R.id.availableReturn);
        liveboard_title = (TextView) findViewById(R.id.liveboard_title);
        tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
        station_text = (TextView) findViewById(R.id.station_text);
        distance_text = (TextView) findViewById(R.id.distance_text);
        predict_text = (TextView) findViewById(R.id.predict_text);
        station_time_listview_layout = (LinearLayout) findViewById(R.id.station_time_listview_layout);
        bike_liveboard = (LinearLayout) findViewById(R.id.bike_liveboard);
        subtitle_layout = (LinearLayout) findViewById(R.id.subtitle_layout);
        station_info_btn = (LinearLayout) findViewById(R.id.station_info_btn);
        transport_info_btn = (LinearLayout) findViewById(R.id.transport_info_btn);
        my_location_btn = (LinearLayout) findViewById(R.id.my_location_btn);
        cl_direction = (ConstraintLayout) findViewById(R.id.cl_direction);

    }

    private void setListen() {

        // Toggles the timetable list and swaps the open/close arrow icon to match.
        liveboard_switch.setOnClickListener(v -> {
            if (station_time_listview_layout.getVisibility() == View.VISIBLE) {
                station_time_listview_layout.setVisibility(View.GONE);
                listopen.setImageResource(R.drawable.transport_open_icon);
            } else {
                station_time_listview_layout.setVisibility(View.VISIBLE);
                listopen.setImageResource(R.drawable.transport_close_icon);
            }
        });

        subtitle_layout.setOnClickListener(v -> {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(stationLatLng));
        });

        station_info_btn.setOnClickListener(v -> {
            switchToStationInformationFragment();
        });

        transport_info_btn.setOnClickListener(v -> {
            switchToTrafficTransferFragment();
        });

        my_location_btn.setOnClickListener(v -> {
            // Uses the last location fix. If no fix has arrived yet, a toast is shown instead.
            if (myLocation != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude())
                        , 15));
            else
                Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
        });

        cl_direction.setOnClickListener(v -> {
            switchToGoogleMap();
        });
    }

    private void setMarkerTextDisplay(TextView stationText, String stationName, String stationNameEn) {
        // Converts 8 dp to pixels; for example, density 2.0 gives 16 px of side padding, used only
        // for English labels.
        int px = (int) (8 * getResources().getDisplayMetrics().density);
        if (language.contains("zh"))
            stationText.setText(stationName);
        else {
            stationText.setPadding(px, 0, px, 0);
            // English names that contain a space get a smaller 10 dp text size, and single words
            // get 12 dp, so longer labels fit the round marker.
            if (stationNameEn.contains(" "))
                stationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
            else
                stationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            stationText.setText(stationNameEn);
        }
    }

    private void switchToGoogleMap() {
        String encodeStr = Uri.encode(stationName);
        // Builds a geo URI at the station coordinates with zoom 20 and the URI-encoded station
        // name as the search query.
        Uri gmmIntentUri = Uri.parse("geo:" + stationLatLng.latitude + "," + stationLatLng.longitude + "?z=20&q=" + encodeStr);
        Method.logE("gmmIntentUri", gmmIntentUri.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Limiting the intent to the Maps package makes resolveActivity return null when that app
        // is missing or disabled, which leads to the snackbar branch.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            // A 3000 ms snackbar whose action opens the Maps app's details page in system
            // settings, with the text shrunk so up to four lines fit.
            Snackbar snackbar = Snackbar.make(cl_direction, getString(R.string.googleMap_permission), 3 * 1000);
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setPadding(0, 0, 0, 0);
            tv.setTextSize(13f);
            tv.setMaxLines(4);

            snackbar.setActionTextColor(getResources().getColor(R.color.blue_8AD1E9));
            snackbar.setAction(getText(R.string.go_to), view -> {
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:com.google.android.apps.maps"));
                startActivity(intent);
            });
            snackbar.getView().setAlpha(0.9f);
            snackbar.show();
        }
    }

    private void switchToStationInformationFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("region", region);
        bundle.putString("stationName", stationName);
        bundle.putString("stationNameEn", stationNameEn);
        bundle.putString("stationID", stationID);
        bundle.putString("lineID", lineID);
        // phone is set only by the StationTrainRes branch of update(), so it can still be null
        // here.
        bundle.putString("phone", phone);
        bundle.putDouble("Lat", stationLatLng.latitude);
        bundle.putDouble("Lng", stationLatLng.longitude);
        switchTo(new StationInformationFragment(), bundle);
    }

    private void switchToTrafficTransferFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("region", region);
        bundle.putString("stationName", stationName);
        bundle.putString("stationNameEn", stationNameEn);
        bundle.putString("stationID", stationID);
        bundle.putString("lineID", lineID);
        bundle.putString("address", address);
        bundle.putDouble("Lat", stationLatLng.latitude);
        bundle.putDouble("Lng", stationLatLng.longitude);

        // lock stops route results from rebuilding the metro list while the transfer screen is
        // shown.
        lock = true;
        switchTo(new TrafficTransferFragment(), bundle);
    }

    private void changeToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        Intent intent = new Intent(this, BNContentActivity.class).putExtra("Bundle", bundle);
        startActivity(intent);
    }

    /**
     * Opens the rail route search in BNContentActivity for today in Taipei time, with this station
     * as the starting point and mode 1.
     */
    private void changeToTimeTableFragment() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        Bundle bd = new Bundle();
        bd.putSerializable("FragmentType", BNFragmentEnum.RailRouteSearchFragment);
        bd.putInt("type", type);
        bd.putInt("mode", 1);

        bd.putInt("year", nowYear);
        // Calendar.MONTH counts from 0, so March, read as 2, is sent as 3.
        bd.putInt("month", nowMonth + 1);
        bd.putInt("day", nowDay);

        //For Train Time Table
        bd.putString("stationID", stationID);
        bd.putString("stationName", stationName);
        bd.putString("stationNameEn", stationNameEn);

        Intent intent = new Intent(this, BNContentActivity.class).putExtra("Bundle", bd);
        startActivity(intent);
    }

    /**
     * Without a location fix, it shows the unable texts. With a fix, it asks DistanceGet for a
     * walking route from the user to the station and writes the reply on the UI thread.
     */
    private void doDistanceGet() {
        if (myLocation == null) {
            distance_text.setText(getString(R.string.unable_estimate));
            predict_text.setText(getString(R.string.unable_get_position));
        } else {
            distance_text.setText(getString(R.string.estimating));
            predict_text.setText("...");
            DistanceGet.getInstance().get(
                    new com.google.maps.model.LatLng(myLocation.getLatitude()
                            , myLocation.getLongitude()),
                    new com.google.maps.model.LatLng(stationLatLng.latitude
                            , stationLatLng.longitude),
                    TravelMode.WALKING,
                    res -> {
                        try {
                            runOnUiThread(() -> {
                                if (res.rows[0].elements[0].status.equals("OK")) {
                                    // Distances over 1000 m use the library's readable text.
                                    // Shorter ones use the app's meter string with the count; for
                                    // example, 850 is formatted as 850 meters.
                                    if (res.rows[0].elements[0].distance.inMeters > 1000)
                                        distance_text.setText(res.rows[0].elements[0].distance.humanReadable);
                                    else
                                        distance_text.setText(getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters));
                                    predict_text.setText(res.rows[0].elements[0].duration.humanReadable);
                                } else {
                                    // A status other than OK is split on commas: the first part
                                    // goes to the distance label and the second to the time label.
                                    String[] messages = res.rows[0].elements[0].status.split(",");
                                    distance_text.setText(messages[0]);
                                    predict_text.setText(messages[1]);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
            );
        }
    }

    /**
     * Step one of the first/last chain. It fetches first and last train times for this station,
     * then calls callFrequencyPTX. An empty reply switches to route timetables instead.
     */
    private void doMetroFirstLastTimetable() {
        int position = 0;
        // PTXArray.Metro index 0 is used unless region is 4, which uses index 4.
        if (region == 4) position = 4;

        String[] ids = stationID.split(",");
        String odataFilter = "";
            // A single ID is used as the filter directly. With several IDs, the last one
            // containing "BR" or "Y" becomes the filter, and every other ID also starts the route
            // path: a route request if routeList is empty, otherwise a timetable refresh.
            if(ids.length < 2)
                odataFilter = "StationID eq '" + stationID + "'";
            else {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i].contains("BR") || ids[i].contains("Y")) {
                        odataFilter = "StationID eq '" + ids[i] + "'";
                    } else {
                        if (routeList.size() < 1) doRouteMetro();
                        else refreshMetroTimeTable();
                    }
                }
            }

        PTXGet.getInstance().get("Rail/Metro/FirstLastTimetable/" + PTXArray.Metro[position]
                , "LineNo,LineID,StationID,StationName,DestinationStaionID,DestinationStationName,FirstTrainTime,LastTrainTime,ServiceDay"
                , odataFilter
                , false
                , jsonStringRes ->  {
                // A reply of an empty JSON array followed by a newline means no data. The timer is
                // stopped and route timetables are used instead.
                if (!jsonStringRes.equals("[]\n")) {
                    // The array is wrapped in an object so Gson can map it onto the
                    // FirstLastTimetable field.
                    MetroFirstLastTimetable res = new Gson().fromJson("{FirstLastTimetable:" + jsonStringRes + "}", MetroFirstLastTimetable.class);
                    firstLastTimeList = new ArrayList<>();
                    Collections.addAll(firstLastTimeList, res.FirstLastTimetable);
                    callFrequencyPTX();
                } else {
                    if (countDownTimer != null) countDownTimer.cancel();

                    if (routeList.size() < 1) doRouteMetro();
                    else refreshMetroTimeTable();
                }
        });
    }

    /**
     * Step two of the first/last chain. It fetches headways for the line, estimates each
     * first/last entry's wait in minutes, then starts the flag-2 timer.
     */
    private void callFrequencyPTX() {
        int position = 0;
        if (region == 4) position = 4;
        String odataFilter = "";
        String[] lineIds = lineID.split(",");

        // The line filter follows the same rule as the station filter: a single line ID directly,
        // otherwise the last one containing "BR" or "Y".
        if(lineIds.length < 2)
            odataFilter = "LineID eq '" + lineID + "'";
        else {
            for (int i = 0; i < lineIds.length; i++) {
                if (lineIds[i].contains("BR") || lineIds[i].contains("Y")) {
                    odataFilter = "LineID eq '" + lineIds[i] + "'";
                }

            }
        }

        PTXGet.getInstance().get("Rail/Metro/Frequency/" + PTXArray.Metro[position]
                , "LineNo,LineID,ServiceDay,Headways,SrcUpdateTime"
                , odataFilter
                , false
                , jsonStringRes -> {
                if (!jsonStringRes.equals("[]\n")) {
                    MetroFrequency frequency = new Gson().fromJson("{Frequencys:" + jsonStringRes + "}", MetroFrequency.class);
                    frequencyList = new ArrayList<>();
                    Collections.addAll(frequencyList, frequency.Frequencys);

                    transportMRTFristLastTimetableAdapter = new TransportMRTFristLastTimetableAdapter(this, firstLastTimeList);
                    liveboard_listview2.setAdapter(transportMRTFristLastTimetableAdapter);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));

                    int hour, min;
                    // Hour 0 becomes 24, so times just after midnight count as later than the
                    // day's first train.
                    if (calendar.get(Calendar.HOUR_OF_DAY) == 0) hour = 24;
                    else hour = calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);

                    // initialTimeMin is minutes since midnight; for example, 08:07 gives 487.
                    // DAY_OF_WEEK 7 and 1 are Saturday and Sunday and select the first service
                    // tag; every other day selects the second.
                    int day = calendar.get(Calendar.DAY_OF_WEEK), initialTimeMin = hour * 60 + min;
                    String daytype;
                    if(day == 7 || day == 1) daytype = "假日";
                    else daytype = "平日";

                    // For each entry, only the first frequency row matching both the day tag and
                    // the LineID is used. Among that row's HH:mm headway windows that contain the
                    // current minute, the last one sets headwayMins.
                    for (MetroFirstLastTimetable.firstLastTime firstLastTime : firstLastTimeList)
                        for (MetroFrequency.Frequency frequencyTime : frequencyList)
                            if(daytype.equals(frequencyTime.ServiceDay.ServiceTag) && firstLastTime.LineID.equals(frequencyTime.LineID))
                            {
                                for(int i = 0; i < frequencyTime.Headways.length; i++)
                                {
                                    int headwayStart = Integer.valueOf(frequencyTime.Headways[i].StartTime.substring(0, 2)) * 60 + Integer.valueOf(frequencyTime.Headways[i].StartTime.substring(3, 5));
                                    int headwayEnd = Integer.valueOf(frequencyTime.Headways[i].EndTime.substring(0, 2)) * 60 + Integer.valueOf(frequencyTime.Headways[i].EndTime.substring(3, 5));

                                    if(headwayStart <= initialTimeMin && headwayEnd >= initialTimeMin )
                                        firstLastTime.headwayMins = Integer.valueOf(frequencyTime.Headways[i].MinHeadwayMins);
                                    }
                                break;
                            }


                    // Marks entries whose destination appears in headSign. In English mode,
                    // English names are compared unless isRouteMap is set, in which case Chinese
                    // names are compared.
                    for (MetroFirstLastTimetable.firstLastTime firstLastTime : firstLastTimeList) {
                        if (language.contains("zh"))
                            firstLastTime.isPurpose = headSign.contains(firstLastTime.DestinationStationName.Zh_tw);
                        else {
                            if (isRouteMap) firstLastTime.isPurpose = headSign.contains(firstLastTime.DestinationStationName.Zh_tw);
                            else firstLastTime.isPurpose = headSign.contains(firstLastTime.DestinationStationName.En);
                        }

                        int endHour, endMin;
                        endHour = Integer.valueOf(firstLastTime.FirstTrainTime.substring(0, 2));
                        // substring(3) takes everything after "HH:", so FirstTrainTime is parsed
                        // as HH:mm.
                        endMin = Integer.valueOf(firstLastTime.FirstTrainTime.substring(3));

                        // The estimate is 0 when the current hour and minute are each at or before
                        // the first train's. Otherwise the wait is the headway minus the time
                        // since the first train, taken modulo the headway. Example: now 487
                        // (08:07), first train 360 (06:00), headway 6: 127 % 6 = 1, so the wait is
                        // 6 - 1 = 5 minutes. An exact multiple gives 0.
                        if(hour <= endHour && min <= endMin ) firstLastTime.estimateTime = 0;
                        else {
                            // Without a matching headway window, the estimate stays 0.
                            if(firstLastTime.headwayMins != 0) {
                                long diffTime = initialTimeMin - (endHour * 60 + endMin);
                                if(diffTime % firstLastTime.headwayMins != 0)
                                    diffTime = firstLastTime.headwayMins - (diffTime % (firstLastTime.headwayMins));
                                else diffTime = 0;

                                firstLastTime.estimateTime = diffTime;
                            }else{
                                firstLastTime.estimateTime = 0;
                            }
                        }
                    }

                    transportMRTFristLastTimetableAdapter.notifyDataSetChanged();
                    // Flag 2 makes the timer run this whole first/last chain again.
                    setMetroTimer(2);
                    DialogManager.getInstance().cancelLoading();
                } else {
                    if (countDownTimer != null) countDownTimer.cancel();

                    if (routeList.size() < 1) doRouteMetro();
                    else refreshMetroTimeTable();
                }
        });
    }

    /**
     * Maps region to a PTXArray.Metro index: 3 gives 1, 6 gives 2, 24 gives 3, 4 gives 4, and any
     * other region gives 0.
     */
    private void doMetroLiveBoard() {
        int position = 0;
        if (region == 3) position = 1;
        else if (region == 6) position = 2;
        else if (region == 24) position = 3;
        else if (region == 4) position = 4;

        String[] ids = stationID.split(",");
        String odataFilter = "";
        // Each comma-separated ID becomes one clause, and the clauses are joined with "or". For
        // example, "S1,S2" becomes StationID eq 'S1' or StationID eq 'S2'.
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) odataFilter += " or ";
            odataFilter += "StationID eq '" + ids[i] + "'";
        }

        PTXGet.getInstance().get("Rail/Metro/LiveBoard/" + PTXArray.Metro[position]
                , "LineID,StationID,DestinationStationName,EstimateTime,SrcUpdateTime,ServiceStatus"
                , odataFilter
                , false
                , jsonStringRes -> {
                if (!jsonStringRes.equals("[]\n")) {
                    MetroLiveBoard liveBoardStationTemp = new Gson().fromJson("{LiveBoards:" + jsonStringRes + "}", MetroLiveBoard.class);
                    // A fresh list and adapter are built for each reply, so rows from the previous
                    // refresh are dropped.
                    listInit();

                    // For these four station IDs, checked against the first row only, the rows are
                    // sorted by EstimateTime in ascending order and only the soonest one is kept.
                    if (liveBoardStationTemp.LiveBoards[0].StationID.equals("O1") || liveBoardStationTemp.LiveBoards[0].StationID.equals("OT1") || liveBoardStationTemp.LiveBoards[0].StationID.equals("R24") || liveBoardStationTemp.LiveBoards[0].StationID.equals("R3")) {
                        Arrays.sort(liveBoardStationTemp.LiveBoards, new estimateTimeComparator());
                        liveBoardList.add(liveBoardStationTemp.LiveBoards[0]);
                    } else Collections.addAll(liveBoardList, liveBoardStationTemp.LiveBoards);

                    for (int i = 0; i < liveBoardList.size(); i++) {
                        if (language.contains("zh"))
                            liveBoardList.get(i).isPurpose = headSign.contains(liveBoardList.get(i).DestinationStationName.Zh_tw);
                        else {
                            if (isRouteMap) liveBoardList.get(i).isPurpose = headSign.contains(liveBoardList.get(i).DestinationStationName.Zh_tw);
                            else liveBoardList.get(i).isPurpose = headSign.contains(liveBoardList.get(i).DestinationStationName.En);
                        }
                    }

                    transportMRTLiveBoardAdapter.notifyDataSetChanged();
                    // Flag 0 repeats this live-board request every 10 ticks of the timer.
                    setMetroTimer(0);
                    DialogManager.getInstance().cancelLoading();
                } else {
                    if (countDownTimer != null) countDownTimer.cancel();

                    if (routeList.size() < 1) doRouteMetro();
                    else refreshMetroTimeTable();
                }
        });
    }

    /**
     * Sends one StationTimeTable request per route in routeList, all in flight at once. Each reply
     * is stored in metroTimeTable and sets that route's arrivalTime, and the last reply to arrive
     * starts the timer and refreshes the list.
     */
    private void doMetroStationTimeTable() {
        int serviceDay;
        String[] ids = stationID.split(",");
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.US);
        Date d = new Date();

        Calendar calendar = Calendar.getInstance();

        String odataFilter, id = null;
        // Reset so the completion check counts only replies from this round.
        count = 0;
        for (int i = 0; i < routeList.size(); i++) {
            // serviceDay is the PTXArray.Metro index. Line "A" gives 1; otherwise region 24 gives
            // 3, region 101 gives 5, and anything else gives 0. Afterwards, a lineID containing
            // "R" forces 0 and one containing "V" forces 5.
            if (routeList.get(i).lineID.equals("A"))
                serviceDay = 1;
            else {
                if (region == 24) serviceDay = 3;
                else if (region == 101)
                    serviceDay = 5;
                else serviceDay = 0;
            }

            if (routeList.get(i).lineID.contains("R"))
                serviceDay = 0;
            else if (routeList.get(i).lineID.contains("V"))
                serviceDay = 5;

            // With several station IDs, the one containing the route's lineID is used. If none
            // contains it, id keeps the value from the previous route, which is null for the first
            // route.
            if (ids.length > 1) {
                for (String idStr : ids) {
                    if (idStr.contains(routeList.get(i).lineID)) {
                        id = idStr;
                        break;
                    }
                }
            } else id = ids[0];


            // The filter matches the station and the route's Chinese destination name. For one
            // route name, a fixed longer string is used in its place.
            odataFilter = "StationID eq '" + id
                    + "' and DestinationStationName/Zh_tw eq '"
                    + (routeList.get(i).name.Zh_tw.equals("環北")
                    ? "環北站" : routeList.get(i).name.Zh_tw)
                    + "'";

            // Copied into an effectively final local so each callback updates its own route.
            int routeIndex = i;
            PTXGet.getInstance().get("Rail/Metro/StationTimeTable/" + PTXArray.Metro[serviceDay]
                    , ""
                    , odataFilter
                    , false
                    , jsonStringRes -> {
                        // Empty replies are counted too, so the round still completes when a route
                        // has no timetable.
                        count++;
                        if (!jsonStringRes.equals("[]\n")) {
                            calendar.setTimeInMillis(System.currentTimeMillis());

                            int min = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                            MetroStationTimeTable res = new Gson().fromJson("{result:" + jsonStringRes + "}", MetroStationTimeTable.class);

                            // Timetables from every returned entry are merged into result[0] and
                            // sorted, so index-based scanning covers all of them.
                            ArrayList tempList = new ArrayList();
                            for (MetroStationTimeTable.StationTimeTable stationTimeTable : res.result)
                                tempList.addAll((Arrays.asList(stationTimeTable.Timetables)));

                            res.result[0].Timetables = new MetroStationTimeTable.Timetable[tempList.size()];
                            res.result[0].Timetables = (MetroStationTimeTable.Timetable[]) tempList.toArray(new MetroStationTimeTable.Timetable[0]);

                            Arrays.sort(res.result[0].Timetables, StationMapActivityTimetableComparator.INSTANCE);

                            for (int t = 0; t < res.result[0].Timetables.length; t++) {
                                int estimate;
                                // estimate is the current minute minus the arrival minute, and the
                                // first value at or below zero is the next train. Example: now
                                // 10:05 (605), arrival 10:12 (612) gives -7, so arrivalTime is 7
                                // and routeStatus is 0. res.index records t so later refreshes
                                // start from there.
                                estimate = min - ((Integer.parseInt(res.result[0].Timetables[t].ArrivalTime.substring(0, 2)) * 60)
                                        + Integer.parseInt(res.result[0].Timetables[t].ArrivalTime.substring(3, 5)));

                                if (estimate <= 0) {
                                    res.index = t;

                                    routeList.get(routeIndex).arrivalTime = Math.abs(estimate);
                                    routeList.get(routeIndex).routeStatus = 0;
                                    break;
                                }
                            }

                            metroTimeTable.put(routeList.get(routeIndex).lineID + "," + routeList.get(routeIndex).name.Zh_tw, res);
                        } else {
                            // routeStatus -1 marks a route with no timetable. Routes whose trains
                            // have all passed keep the -2 set in update().
                            routeList.get(routeIndex).routeStatus = -1;
                        }

                    // Only the reply that completes the round starts the flag-1 refreshes and
                    // updates the list.
                    if (count == routeList.size()) {
                        setMetroTimer(1);
                        transportMRTRouteAdapter.notifyDataSetChanged();
                    }
                });

        }
    }

    /**
     * Recomputes each route's wait from the stored timetables without any network call, then
     * restarts the flag-1 timer. Routes without a stored timetable are marked -1.
     */
    private void refreshMetroTimeTable() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int min = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        for (int i = 0; i < routeList.size(); i++) {
            MetroStationTimeTable res = metroTimeTable.get(routeList.get(i).lineID + "," + routeList.get(i).name.Zh_tw);
            if (res != null) {
                // Starting at res.index skips trains that had already passed at the last check, so
                // the index only moves forward during a day.
                for (int t = res.index; t < res.result[0].Timetables.length; t++) {
                    int estimate;
                    estimate = min - ((Integer.parseInt(res.result[0].Timetables[t].ArrivalTime.substring(0, 2)) * 60)
                            + Integer.parseInt(res.result[0].Timetables[t].ArrivalTime.substring(3, 5)));

                    if (estimate <= 0) {
                        Objects.requireNonNull(metroTimeTable.get(routeList.get(i).lineID + "," + routeList.get(i).name.Zh_tw)).index = t;
                        routeList.get(i).arrivalTime = Math.abs(estimate);
                        routeList.get(i).routeStatus = 0;
                        break;
                    }
                }
            } else {
                routeList.get(i).routeStatus = -1;
            }
        }

        transportMRTRouteAdapter.notifyDataSetChanged();
        setMetroTimer(1);
    }

    /**
     * Replaces the live-board list and its adapter; the caller fills liveBoardList afterwards and
     * calls notifyDataSetChanged.
     */
    private void listInit() {
        liveBoardList = new ArrayList<>();
        transportMRTLiveBoardAdapter = new TransportMRTLiveBoardAdapter(this, liveBoardList);
        liveboard_listview.setAdapter(transportMRTLiveBoardAdapter);
    }

    /**
     * Asks DataManager for the routes through this station, and the result arrives as a
     * RouteMetroRes in update(). IDs containing "BR" or "Y" are left out and the rest are joined
     * again; for example, "P1,BR3,Q7" becomes "P1,Q7". Any exception is ignored.
     */
    private void doRouteMetro() {
        try {
            RouteMetroReq req = new RouteMetroReq();

            //Avoid YBR station and get right id list
            String[] ids = stationID.split(",");
            String routeStationID = "";
            for (int i = 0; i < ids.length; i++)
                if (!ids[i].contains("BR") && !ids[i].contains("Y"))
                    if (routeStationID != "") routeStationID += "," + ids[i];
                    else routeStationID = ids[i];

            req.region = region;
            req.stationID = routeStationID;
            DataManager.getInstance().updateRouteMetroData(req);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a favorite change: mode 3 adds and mode 4 removes. Metro stations in region 3 are sent
     * as region 1, and failures are ignored.
     */
    private void doStationRecordUpdate(int mode) {
        try {
            StationRecordUpdateReq req = new StationRecordUpdateReq();

            req.type = type;
            if (type == 1 && region == 3) req.region = 1;
            else req.region = region;
            req.mode = mode;
            req.stationID = stationID;

            DataManager.getInstance().updateStationRecordUpdateData(req);
        } catch (Exception ignored) {
        }

    }

    /**
     * Requests station records in mode 2. Type 4 is sent as type 3, which is why update() accepts
     * a type 3 reply on a type 4 screen. Without a location fix, the location sent is 0,0.
     */
    private void doStationRecord() {
        try {
            StationRecordReq req = new StationRecordReq();
            if (type == 4) req.type = 3;
            else req.type = type;

            req.mode = 2;
            req.location = new Position();

            if (myLocation != null) {
                req.location.lat = myLocation.getLatitude();
                req.location.lng = myLocation.getLongitude();
            } else {
                req.location.lat = 0.0;
                req.location.lng = 0.0;
            }

            DataManager.getInstance().updateStationRecordData(req);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests bike availability for this one station in mode 2; update() handles only mode 2
     * replies.
     */
    private void doStationBike() {

        StationBikeReq req = new StationBikeReq();
        req.stationID = new String[]{stationID};
        req.mode = 2;

        DataManager.getInstance().updateStationBikeData(req);
    }

    /**
     * Requests route details for the given train numbers; the reply reaches update() as
     * TRARouteRes.
     */
    private void doTRARoute(String[] trainNumbers) {
        TRARouteReq req = new TRARouteReq();
        req.trainList = trainNumbers;

        DataManager.getInstance().updateTRARouteData(req);
    }

    /**
     * Loads today's departures in Taipei time. Type 3 uses the TRA station timetable by train
     * date, and type 4 uses the THSR daily station timetable. Both then scroll the list to the
     * first departure at or after now.
     */
    private void doDailyTimetableStation() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        if (type == 3) {
            String odataFilter = "StationID eq '" + stationID + "'";
            // The date is zero-padded with %02d, so month 2 becomes 02.
            PTXGet.getInstance().get("Rail/TRA/DailyStationTimetable/TrainDate/" + String.format(Locale.TAIWAN, "/%02d-%02d-%02d", year, month, day)
                    , ""
                    , odataFilter
                    , ""
                    , true
                    , jsonStringRes -> {
                        if (!jsonStringRes.equals("[]\n")) {
                            DailyStationTimetableTrainDateRes res = new Gson().fromJson(jsonStringRes, DailyStationTimetableTrainDateRes.class);

                            dailyStationTimetableList = new ArrayList<>();
                            int position = 0;

                            // Each train row copies its group's Direction before the groups are
                            // flattened into one list.
                            for (int i = 0; i < res.StationTimetables.length; i++)
                                for (int j = 0; j < res.StationTimetables[i].TimeTables.length; j++)
                                    res.StationTimetables[i].TimeTables[j].Direction = res.StationTimetables[i].Direction;

                            for (DailyStationTimetableTrainDateRes.StationTimetable stationTimetable : res.StationTimetables)
                                dailyStationTimetableList.addAll(Arrays.asList(stationTimetable.TimeTables));

                            // Train routes are requested only once. Later reloads reuse the stored
                            // traRouteRes to fill in start and end stations.
                            if (isDrivingDirection)
                                setTRADrivingDirection();
                            else {
                                isDrivingDirection = true;

                                ArrayList<String> trainList = new ArrayList<>();
                                for (DailyStationTimetableTrainDateRes.StationTimetable.Timetable timeTable : dailyStationTimetableList)
                                    trainList.add(timeTable.TrainNo);

                                doTRARoute(trainList.toArray(new String[0]));
                            }

                            // Sorted by HH:mm departure. The first row at or after the current
                            // time becomes the scroll position, or 0 when every train has left.
                            Collections.sort(dailyStationTimetableList, new timetableComparator());
                            for (int i = 0; i < dailyStationTimetableList.size(); i++) {
                                int reviseHour = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(0, 2));
                                int reviseMin = Integer.parseInt(dailyStationTimetableList.get(i).DepartureTime.substring(3, 5));

                                if (reviseHour > hour || (reviseHour == hour && reviseMin >= min)) {
                                    position = i;
                                    break;
                                }
                            }

                            traTimetableBoardAdapter = new TRATimetableBoardAdapter(StationMapActivity.this, dailyStationTimetableList);
                            liveboard_listview.setAdapter(traTimetableBoardAdapter);
                            liveboard_listview.setSelection(position);

                            // The refresh timer starts only when the list has rows.
                            if (dailyStationTimetableList.size() > 0) setTrainTimer();
                        }
                        // Loading is dismissed even when the reply is empty.
                        DialogManager.getInstance().cancelLoading();
                    });
        } else {
            PTXGet.getInstance().get("Rail/THSR/DailyTimetable/Station/" + stationID + String.format(Locale.TAIWAN, "/%02d-%02d-%02d", year, month, day)
                    , ""
                    , ""
                    , "DepartureTime"
                    , false
                    , jsonStringRes ->  {
                        if (!jsonStringRes.equals("[]\n")) {
                            DailyTimetableStationRes res = new Gson().fromJson("{result:" + jsonStringRes + "}", DailyTimetableStationRes.class);

                            dailyTimetableStationlist = new ArrayList<>();
                            int position = 0;
                            // No sort is done here, so the scroll position depends on the order of
                            // the reply. The first departure at or after now is selected, or row 0
                            // when none qualifies.
                            for (int i = 0; i < res.result.length; i++) {
                                int hourRe = Integer.parseInt(res.result[i].DepartureTime.substring(0, 2));
                                int minRe = Integer.parseInt(res.result[i].DepartureTime.substring(3, 5));

                                if (hourRe > hour || (hourRe == hour && minRe >= min)) {
                                    position = i;
                                    break;
                                }
                            }

                            Collections.addAll(dailyTimetableStationlist, res.result);
                            thsrLiveBoardAdapter = new THSRLiveBoardAdapter(StationMapActivity.this, dailyTimetableStationlist);
                            liveboard_listview.setAdapter(thsrLiveBoardAdapter);
                            liveboard_listview.setSelection(position);


                            if (dailyTimetableStationlist.size() > 0)
                                setTrainTimer();
                        }
                        DialogManager.getInstance().cancelLoading();
            });
        }
    }

    /**
     * Slides the direction panel out and hides it when the animation ends, then removes the
     * map-click listener until a marker click adds it back.
     */
    @Override
    public void onMapClick(LatLng latLng) {

        if (cl_direction.getVisibility() == View.VISIBLE) {
            ViewAnimation.slideRight(this, cl_direction, 100L, animationStatus -> {
                if (animationStatus == ViewAnimation.AnimationStatus.OnAnimationEnd) {
                    cl_direction.setVisibility(View.GONE);
                }
            });

            mMap.setOnMapClickListener(null);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // DataManager calls this for each published result, and the branch is chosen by the
        // result's class. Branches that change views post to the UI thread, while the station-list
        // and train branches do their data work on the calling thread.
        if (o instanceof StationMetroRes) {
            StationMetroRes res = (StationMetroRes) o;
            if (res.status == 0) {
                // Flattens every region's lines into one station list, copying the region, line
                // names and line color onto each station.
                ArrayList<Station> stationList_temp = new ArrayList<>();
                for (int i = 0; i < res.results.length; i++)
                    for (int j = 0; j < res.results[i].line.length; j++)
                        for (int k = 0; k < res.results[i].line[j].stations.length; k++) {
                            res.results[i].line[j].stations[k].region = res.results[i].region;
                            res.results[i].line[j].stations[k].lineName = new NameType();
                            res.results[i].line[j].stations[k].lineName.Zh_tw = res.results[i].line[j].lineName.Zh_tw;
                            res.results[i].line[j].stations[k].lineName.En = res.results[i].line[j].lineName.En;
                            res.results[i].line[j].stations[k].lineColor = res.results[i].line[j].lineColor;

                            stationList_temp.add(res.results[i].line[j].stations[k]);
                        }

                // Stations that share a Chinese name are merged into the first one: their IDs,
                // line names and colors are joined with commas, and the later copy is removed. j
                // counts down, so removing index j never shifts an entry still to be visited. One
                // fixed name is never merged. Example: P1 and Q7 with the same name become
                // "P1,Q7".
                for (int i = 0; i < stationList_temp.size(); i++)
                    for (int j = stationList_temp.size() - 1; j > i; j--)
                        if (stationList_temp.get(i).name.Zh_tw.equals(stationList_temp.get(j).name.Zh_tw) && !stationList_temp.get(i).name.Zh_tw.equals("市政府站")) {
                            stationList_temp.get(i).stationID = stationList_temp.get(i).stationID + "," + stationList_temp.get(j).stationID;
                            stationList_temp.get(i).lineName.Zh_tw = stationList_temp.get(i).lineName.Zh_tw + "," + stationList_temp.get(j).lineName.Zh_tw;
                            stationList_temp.get(i).lineName.En = stationList_temp.get(i).lineName.En + "," + stationList_temp.get(j).lineName.En;
                            stationList_temp.get(i).lineColor = stationList_temp.get(i).lineColor + "," + stationList_temp.get(j).lineColor;

                            stationList_temp.remove(j);
                        }

                //All Metro List
                if (type == 1) {
                    // On metro screens, stationID becomes the merged ID list, so the loaders then
                    // cover every line at this station.
                    for (Station station : stationList_temp)
                        if (stationName.equals(station.name.Zh_tw) && !stationName.equals("市政府站")) {
                            stationID = station.stationID;
                            break;
                        }
                }
            }
        } else if (o instanceof RouteMetroRes) {
            if (!lock) {
                RouteMetroRes res = ((RouteMetroRes) o);
                if (res.status == 0) {
                    runOnUiThread(() -> {
                        DialogManager.getInstance().cancelLoading();

                        if (res.results.length > 0) {
                            routeList.clear();
                            Collections.addAll(routeList, res.results);


                            for (int i = 0; i < routeList.size(); i++) {
                                // -2 is the starting status; a timetable reply later changes it to
                                // 0 or -1.
                                routeList.get(i).routeStatus = -2;

                                // On two-line screens, two fixed destination names are marked as
                                // the wanted direction instead of matching against headSign.
                                if (isTwoLine) {
                                    if (routeList.get(i).name.Zh_tw.equals("蘆洲") || routeList.get(i).name.Zh_tw.equals("迴龍"))
                                        routeList.get(i).isPurpose = true;
                                } else {
                                    if (language.contains("zh"))
                                        routeList.get(i).isPurpose = headSign.contains(routeList.get(i).name.Zh_tw);
                                    else {
                                        if (isRouteMap) routeList.get(i).isPurpose = headSign.contains(routeList.get(i).name.Zh_tw);
                                        else routeList.get(i).isPurpose = headSign.contains(routeList.get(i).name.En);
                                    }
                                }
                            }

                            transportMRTRouteAdapter = new TransportMRTRouteAdapter(this, routeList);
                            liveboard_listview.setAdapter(transportMRTRouteAdapter);

                            // A new map is created for each route list, followed by one timetable
                            // request per route.
                            metroTimeTable = new HashMap<>();
                            doMetroStationTimeTable();
                        }
                    });
                }
            }
        } else if (o instanceof StationBikeRes) {
            StationBikeRes res = (StationBikeRes) o;

            // Only mode 2 replies for this station are shown. Counts of 0 or below are shown as 0,
            // and each match restarts the bike timer.
            if (res.status == 0 && res.mode == 2)
                runOnUiThread(() -> {

                    for (StationBikeRes.Result rst : res.results) {
                        if (rst.stationID.equals(stationID)) {
                            availableRent.setText(rst.availableRent > 0 ? String.valueOf(rst.availableRent) : "0");
                            availableReturn.setText(rst.availableReturn > 0 ? String.valueOf(rst.availableReturn) : "0");

                            bike_liveboard.setVisibility(View.VISIBLE);
                            setBikeTimer();
                            break;
                        }
                    }


                    DialogManager.getInstance().cancelLoading();
                });
        } else if (o instanceof StationTrainRes) {
            StationTrainRes res = (StationTrainRes) o;

            // Finds this station's phone number by type and ID. An empty number is replaced by the
            // not-available text.
            if (res.status == 0)
                for (StationTrainRes.Result result : res.results)
                    if (type == result.type)
                        for (com.RenreTia.Ride.DataType.StationTrain.Station station : result.stations)
                            if (station.stationID.equals(stationID)) {
                                phone = station.phone;
                                if (phone.equals("")) phone = getString(R.string.not_available_yet);
                                return;
                            }

        } else if (o instanceof StationRecordUpdateRes) {
            StationRecordUpdateRes res = (StationRecordUpdateRes) o;
            // After a favorite add or remove succeeds, the records are fetched again to confirm
            // the star.
            if (res.status == 0 && (res.mode == 3 || res.mode == 4))
                doStationRecord();
        } else if (o instanceof StationRecordRes) {
            StationRecordRes res = (StationRecordRes) o;
            // Accepts records of this type, or type 3 on a type 4 screen, matching
            // doStationRecord. A name match lights the star; for one fixed name, the region must
            // match as well.
            if (res.status == 0 && (res.type == type || (res.type == 3 && type == 4)) && res.results.length > 0)
                runOnUiThread(() -> {
                    for (StationRecordRes.Result rst : res.results)
                        if (stationName.equals(rst.name.Zh_tw))
                            if (!stationName.equals("市政府站") || rst.region == region) {
                                loveIcon.setImageResource(R.drawable.transport_star_icon3);
                                isLove = true;

                                break;
                            }
                });
        } else if (o instanceof TRARouteRes) {
            // The result is stored even on failure. Start and end stations are filled in only on
            // status 0, and then the TRA list is refreshed on the UI thread.
            traRouteRes = (TRARouteRes) o;

            if (traRouteRes.status == 0) {
                setTRADrivingDirection();
                runOnUiThread(() -> traTimetableBoardAdapter.notifyDataSetChanged());
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mMap != null) {
            // The map requires a location permission for setMyLocationEnabled, so it is switched
            // off only when one is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(false);

            mMap.clear();
        }

        super.onDestroy();
        DataManager.getInstance().deleteObserver(this);

        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With more than one fragment, one is popped. With exactly one, it is popped and the title
        // and favorite state are restored. With none, the records are refreshed, and the station,
        // distance and time are returned to the caller with result code 100 before finishing.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else if (fm.getBackStackEntryCount() == 1) {
            fm.popBackStack();
            setActionBar();

            if (type == 4) doStationRecord();
            else doStationRecord();
        } else if (fm.getBackStackEntryCount() < 1) {
            doStationRecord();

            Intent result = new Intent();
            Bundle data = new Bundle();
            data.putString("stationID", stationID);
            data.putString("stationName", stationName);
            data.putString("stationNameEn", stationNameEn);
            data.putString("distance", distance_text.getText().toString());
            data.putString("predict", predict_text.getText().toString());
            data.putDouble("lat", stationLatLng.latitude);
            data.putDouble("lng", stationLatLng.longitude);
            result.putExtras(data);
            setResult(100, result);

            finish();
        }
    }

    private void setMetroTimer(final int flag /**flag= 0 >> live board; flag= 1 >> timetable; flag = 2 >> firstLastTimeList and frequency **/) {
        // A one-element array, so the anonymous timer can change the count.
        int[] counter = new int[]{0};

        if (countDownTimer != null) countDownTimer.cancel();
        // Runs for 30 s with 1 s ticks. The count starts at 0 on the first tick, and at 10 and 20
        // the loader chosen by flag runs again. Each successful loader starts a fresh timer, which
        // resets the count.
        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (counter[0] != 0 && counter[0] % 10 == 0) {
                    if (flag == 0) doMetroLiveBoard();
                    else if (flag == 2) doMetroFirstLastTimetable();
                    else refreshMetroTimeTable();
                }

                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                // Shows the seconds since the last refresh, then increments the count.
                tv_refreshTime.setText(getString(R.string.unit_time_update, counter[0]++));
            }

            public void onFinish() {
                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                tv_refreshTime.setText(getString(R.string.refresh_page_msg));
            }
        }.start();
    }

    private void setBikeTimer() {
        int[] counter = new int[]{0};

        if (countDownTimer != null) countDownTimer.cancel();
        // Runs for 3 minutes with 1 s ticks. Bike data is requested at counts 60 and 120, and each
        // matching reply restarts this timer.
        countDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (counter[0] != 0 && counter[0] % 60 == 0)
                    doStationBike();

                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                tv_refreshTime.setText(getString(R.string.unit_time_update, counter[0]++));
            }

            public void onFinish() {
                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                tv_refreshTime.setText(getString(R.string.refresh_page_msg));
            }
        }.start();
    }

    /**
     * Orders live-board rows by EstimateTime, soonest first.
     */
    private class estimateTimeComparator implements Comparator<MetroLiveBoard.LiveBoard> {
        public int compare(MetroLiveBoard.LiveBoard left, MetroLiveBoard.LiveBoard right) {
            return Integer.compare(left.EstimateTime, right.EstimateTime); //Ascending
        }
    }

    /**
     * Compares HH:mm departure times as minutes since midnight; for example, 13:05 becomes 785.
     */
    private class timetableComparator implements Comparator<DailyStationTimetableTrainDateRes.StationTimetable.Timetable> {
        public int compare(DailyStationTimetableTrainDateRes.StationTimetable.Timetable left, DailyStationTimetableTrainDateRes.StationTimetable.Timetable right) {
            int leftTime, rightTime;
            leftTime = (Integer.parseInt(left.DepartureTime.substring(0, 2))) * 60 + Integer.parseInt(left.DepartureTime.substring(3, 5));
            rightTime = (Integer.parseInt(right.DepartureTime.substring(0, 2))) * 60 + Integer.parseInt(right.DepartureTime.substring(3, 5));

            return Integer.compare(leftTime, rightTime); //Ascending
        }
    }

    /**
     * Copies the start and end station names onto each timetable row from the first route with the
     * same train number. It does nothing until traRouteRes and its results exist, and it expects
     * dailyStationTimetableList to be loaded already.
     */
    private void setTRADrivingDirection() {
        if (traRouteRes != null && traRouteRes.results != null) {
            for (int i = 0; i < dailyStationTimetableList.size(); i++)
                for (int j = 0; j < traRouteRes.results.length; j++)
                    if (dailyStationTimetableList.get(i).TrainNo.equals(traRouteRes.results[j].TrainNo)) {
                        dailyStationTimetableList.get(i).StartingStationName = traRouteRes.results[j].StartingStationName;
                        dailyStationTimetableList.get(i).EndingStationName = traRouteRes.results[j].EndingStationName;
                        break;
                    }
        }
    }

    private void setTrainTimer() {
        int[] counter = new int[]{0};

        if (countDownTimer != null) countDownTimer.cancel();
        // Runs for 3 minutes with 1 s ticks. Type 3 reloads its timetable at counts 60 and 120.
        // When the THSR list has rows, every 10 ticks the adapter is refreshed and the timer is
        // restarted, which returns the count to 0.
        countDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (counter[0] != 0 && counter[0] % 60 == 0 && type == 3)
                    doDailyTimetableStation();

                if (counter[0] != 0 && counter[0] % 10 == 0) {
                    if (dailyTimetableStationlist != null && dailyTimetableStationlist.size() > 0) {
                        thsrLiveBoardAdapter.notifyDataSetChanged();
                        setTrainTimer();
                    }
                }

                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                tv_refreshTime.setText(getString(R.string.unit_time_update, counter[0]++));
            }

            public void onFinish() {
                tv_refreshTime = (TextView) findViewById(R.id.tv_refreshTime);
                tv_refreshTime.setText(getString(R.string.refresh_page_msg));
            }
        }.start();
    }
}

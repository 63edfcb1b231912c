/*
 * Shows a map around one transit station in one of three modes read from the launching intent: the
 * walking distance to a station exit, nearby car parks, or nearby bike-share stations. onCreate
 * fills the header and builds a station marker from the type extra. Once the map is ready, it
 * either asks for the walking distance to the exit or waits for park or bike data that DataManager
 * pushes back through update. update draws one marker per result and keeps the marker list, the
 * adapter map and the result array aligned by index. Marker taps, the list-fragment callback and
 * the header buttons all use that index to switch the place shown. A fused-location client keeps
 * the user's latest position for the my-location button.
 */
package com.RenreTia.Ride.Activity;

import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.DataType.StationBike.StationBikeReq;
import com.RenreTia.Ride.DataType.StationBike.StationBikeRes;
import com.RenreTia.Ride.DataType.StationRecord.StationRecordRes;
import com.RenreTia.Ride.DataType.Transport.ParkInfo.ParkInfoRes;
import com.RenreTia.Ride.Fragment.Transport.NearStationListFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.Transport.MetroBackgroundSelect;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.model.TravelMode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Map screen that is also the Maps marker-click handler, a DataManager observer, the callback
 * target of NearStationListFragment, and the connection and location listener for the
 * GoogleApiClient built in onCreate.
 */
public class StationInfoMapActivity extends BaseActivity
        implements  GoogleMap.OnMarkerClickListener,
                    Observer,
                    NearStationListFragment.OnDataPass,
                    GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener,
                    LocationListener
{
    //UI
    private MapFragment mFragment;
    private ImageView btn_image1, btn_image2;
    private LinearLayout subtitle_layout, parking_location_btn, station_location_btn, mylocation_btn;
    private TextView near_text, station_text, distance_text, predict_text, btn_text1, btn_text2;
    /**
     * View that is rendered into the station marker's bitmap; it is inflated only for types 1, 2,
     * 5 and 6, and types 3 and 4 use drawable resources instead.
     */
    private View markericon;
    /**
     * Markers for park or bike results, added in result order, so position i here is the marker
     * for results[i].
     */
    private ArrayList<Marker> mMarkerArray = new ArrayList<>();
    /**
     * Info-window adapters keyed by the result index as a string, the same string stored as that
     * marker's snippet, so a marker's snippet looks up its own adapter.
     */
    private HashMap<String, CustomInfoWindowAdapter> adapterMap = new HashMap<>();

    //GoogleMap
    private GoogleMap mMap;
    /**
     * Created once in onCreate; enableAutoManage ties its connect and disconnect to this
     * activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest known device position; null until onConnected or onLocationChanged sets it, and reset
     * to null when the connection is suspended.
     */
    private Location mLocation;

    //Data
    private int type, mode;
    /**
     * language is compared only with contains("zh"), which picks Chinese names over English ones
     * throughout the screen.
     */
    private String stationID, lineID, stationName, stationNameEn, language;

    /**
     * In mode 0 this holds the exit position from the extras; in modes 1 and 2 it is replaced by
     * the nearest park or bike station (results[0]) when that data arrives.
     */
    private LatLng itemLatLng = null, stationLatLng;
    /**
     * Bike records passed in as JSON; their per-index distances are copied onto stationBikeRes
     * when live bike data arrives.
     */
    private StationRecordRes bikeStationRecordRes;
    private ParkInfoRes parkInfoRes;
    private StationBikeRes stationBikeRes;

    /**
     * Formats kilometre distances with at most two decimals, e.g. 1.234 gives "1.23" and 2.0 gives
     * "2".
     */
    private DecimalFormat df = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before findView, which looks up the map fragment and header views
        // by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_info_map);

        // The loading dialog stays up until mode 0 finishes placing the camera, or until update
        // draws the park or bike markers in modes 1 and 2.
        DialogManager.getInstance().showLoading(this);

        DataManager.getInstance().addObserver(this);

        // Read once here; setStationDisplay, the info windows and every name shown later depend on
        // it.
        language = DataManager.getInstance().getSP().getLanguage();

        Bundle bundle = getIntent().getExtras();
        type = bundle.getInt("type"); //1:MRT 2:Bike 3:Train 4:HSR 5/6:Bus
        mode = bundle.getInt("mode"); //0:Go Station Exit / 1:Look Park / 2:Bike
        stationID = bundle.getString("stationID");
        lineID = bundle.getString("lineID", "");
        stationName = bundle.getString("stationName");
        stationNameEn = bundle.getString("stationNameEn", "");

        // Missing station coordinates default to 0,0, which is also where the first camera move
        // will point.
        stationLatLng = new LatLng(bundle.getDouble("Lat", 0), bundle.getDouble("Lng", 0));
        itemLatLng = new LatLng(bundle.getDouble("exit_Lat"), bundle.getDouble("exit_Lng")); //exit Lat

        // setActionBar reads mode, so it has to run after mode is taken from the extras.
        setActionBar();
        findView();

        // distance_text acts as the "from" label of the header, and here it starts as the station
        // name.
        distance_text.setText(setStationDisplay()); //Set current station name

        switch (type)
        {
            case 1:
                markericon = (View) View.inflate(this, R.layout.transport_circle_btn, null);
                TextView station1 = markericon.findViewById(R.id.station);
                station1.setText(setStationDisplay());

                // The line id, when given, picks the line colour; otherwise the station id is
                // used, and the station name is passed to the selector as well.
                station1.setBackgroundResource(MetroBackgroundSelect.getStationBackgroundDrawable((lineID.equals("")) ? stationID : lineID, stationName)); //Metro line color

                btn_text2.setText(getString(R.string.mrt_station));

                break;

            case 2: //Rent Bike
                markericon = (View) View.inflate(this, R.layout.transport_bicycle_btn, null);
                TextView rent = markericon.findViewById(R.id.rent_number);
                TextView dock = markericon.findViewById(R.id.return_number);

                // The rent and return counts are hidden on the station's own bike icon; live
                // counts appear only on the markers that update builds.
                rent.setVisibility(View.GONE);
                dock.setVisibility(View.GONE);

                btn_text2.setText(getString(R.string.bike_station));
                btn_image2.setImageResource(R.drawable.transport_bicycle_icon);
                break;

            case 3: //Train Station
                btn_text2.setText(getString(R.string.train_station));
                btn_image2.setImageResource(R.drawable.transport_train_icon);
                break;

            case 4: //High Speed Rail
                btn_text2.setText(getString(R.string.high_speed_rail_station));
                btn_image2.setImageResource(R.drawable.transport_train_icon);
                break;

            case 5: //Bus STOP
            case 6:
                markericon = (View) View.inflate(this, R.layout.bus_stop_layout, null);

                btn_text2.setText(getString(R.string.bus_station));
                btn_image2.setImageResource(R.drawable.transport_bus_btn);
                break;
            default:
                break;
        }

        // Mode sets up the header text and buttons, and the map callback below uses mode again to
        // decide which data to load.
        switch (mode)
        {
            case 0:
                near_text.setText("");
                near_text.setVisibility(View.INVISIBLE);

                // Exit names made only of digits are put through the str_exit template, e.g. "3"
                // is formatted as that exit's label, while a name such as "A1" is shown as is.
                String exit_name = bundle.getString("exitName", "");

                if (exit_name.matches("^\\d+$"))
                    station_text.setText(getString(R.string.str_exit, exit_name));
                else
                    station_text.setText(exit_name);

                // Mode 0 has no nearest-place list, so the parking button is hidden; listeners are
                // attached here right away because no data has to arrive first.
                parking_location_btn.setVisibility(View.INVISIBLE);
                setListen();
                break;

            case 1: //Car
                near_text.setText(getString(R.string.nearest_park_lot));
                btn_text1.setText(getString(R.string.nearest_park_lot_for_button));

                btn_image1.setImageResource(R.drawable.transport_parking_icon2);

                break;

            case 2://Ubike
                near_text.setText(getString(R.string.nearest_bicycle_station));
                btn_text1.setText(getString(R.string.nearest_bicycle_station_for_button));
                btn_image1.setImageResource(R.drawable.transport_bicycle_icon);

                // When the station itself is a bike station in bike mode, the station button is
                // hidden, and the map callback adds no separate station marker for this case.
                if (type == 2) //Hide Station Location button
                    station_location_btn.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Everything that needs the map runs inside this callback, so mMap stays null until it
        // fires and the click handlers depend on that having happened.
        mFragment.getMapAsync(googleMap ->
        {
            mMap = googleMap;
            // Shows the blue location dot; the built-in my-location button is disabled because
            // mylocation_btn handles that action.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            // In mode 0 there are no result markers, so no click listener is set and the map keeps
            // its default tap behaviour.
            if (mode != 0) mMap.setOnMarkerClickListener(this);

            // Starts centred on the station at zoom 17; mode 0 replaces this with a bounds fit a
            // few lines below.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stationLatLng, 17));

            // The chinese comment marks this as every case other than a bike station in bike mode.
            if ( !(type == 2 && mode == 2) ) //不是腳踏車的其他站點
            {
                // Train and high-speed rail have no inflated marker view, so their icons come from
                // drawables, picked by type 3 or 4.
                if (type == 3 || type == 4) //Train
                {
                    //Set up Marker icon for Tra
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(stationLatLng)
                            .anchor(0.5f, 0.5f)
                            .snippet("station_marker")
                            .icon(BitmapDescriptorFactory.fromResource( (type == 3) ? R.drawable.transport_train_station : R.drawable.transport_rail_station));

                    mMap.addMarker(markerOption);
                }
                else
                {
                    //設定站牌
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(stationLatLng)
                            .anchor(0.5f, (type != 2) ? 0.5f : 1.0f)
                            .snippet("station_marker")
                            .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(this, markericon)));//根據type選markericon
                    mMap.addMarker(markerOption);
                }
            }

            switch (mode)
            {
                case 1://Car Park
                    // The park list is not returned here; it arrives later through update as a
                    // ParkInfoRes.
                    DataManager.getInstance().getLocalData(ParkInfoRes.class);
                    break;

                case 2://Ubike
                    Gson gson = new Gson();
                    // The nearest bike stations come in as JSON extras, sorted or not as the
                    // sender left them; results[0] is treated as the nearest one.
                    bikeStationRecordRes = gson.fromJson(getIntent().getExtras().getString("StationRecordRes"), StationRecordRes.class);//origin

                    // Distances are in kilometres: 0.35 is shown through unit_meter as 350.0, and
                    // 1.234 is shown as "1.23" followed by the km string.
                    if (bikeStationRecordRes.results[0].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, bikeStationRecordRes.results[0].distance * 1000));
                    else
                        predict_text.setText(df.format(bikeStationRecordRes.results[0].distance) + " " + getString(R.string.km));

                    // Only a successful record list (status 0) whose limit is exactly 10 starts
                    // the live bike lookup; otherwise the header keeps only the distance line.
                    if (bikeStationRecordRes.status == 0 && bikeStationRecordRes.limit == 10 && mode == 2)
                    {
                        itemLatLng = new LatLng(bikeStationRecordRes.results[0].position.lat, bikeStationRecordRes.results[0].position.lng);

                        ArrayList<String> ubikeStationIDs = new ArrayList<>();

                        for (StationRecordRes.Result ubikeGateWay : bikeStationRecordRes.results)
                            ubikeStationIDs.add(ubikeGateWay.stationID);

                        // Asks for live availability of every listed station; the answer comes
                        // back through update, and results are matched to these records by
                        // position.
                        doStationBike(ubikeStationIDs.toArray(new String[0]));

                        if (language.contains("zh"))
                            station_text.setText(bikeStationRecordRes.results[0].name.Zh_tw);
                        else
                        {
                            if (bikeStationRecordRes.results[0].name.En != null && bikeStationRecordRes.results[0].name.En.length() > 0)
                                station_text.setText(bikeStationRecordRes.results[0].name.En);
                            else
                                station_text.setText(bikeStationRecordRes.results[0].name.Zh_tw);
                        }
                    }
                    break;

                // Exit mode: fetches the walking distance from the exit to the station, marks the
                // exit, and fits both points on screen.
                case 0: //Station go exit
                    //Call get distance API
                    doDistanceGet(setStationDisplay(), itemLatLng, stationLatLng);

                    //MarkerA(Destination Marker)
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(itemLatLng)
                            .anchor(0.5f, 1.0f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_transport_place_search_marker))
                            .snippet("exit_marker")
                            .zIndex(1.0f);
                    // zIndex 1 draws the exit pin above the station marker when the two overlap.
                    mMap.addMarker(markerOption);

                    //重新調整地圖顯示的範圍
                    try
                    {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(itemLatLng.latitude, itemLatLng.longitude));
                        builder.include(new LatLng(stationLatLng.latitude, stationLatLng.longitude));

                        LatLngBounds bounds = builder.build();

                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                        // The bounds are fitted into a box 1.9 times the screen width and the full
                        // screen height, with padding of 0.7 times the width; on a 1080x1920
                        // screen that is 2052x1920 with 756 padding.
                        CameraUpdate reg = CameraUpdateFactory.newLatLngBounds(bounds,
                                (int) ((double) displayMetrics.widthPixels * 1.9),
                                displayMetrics.heightPixels,
                                (int) ((double) displayMetrics.widthPixels * 0.7));
                        // If building the bounds or moving the camera throws, the exception is
                        // dropped and the map stays at the zoom-17 station view, but the loading
                        // dialog below is still cancelled.
                        mMap.moveCamera(reg);

                    }
                    catch (Exception e) {}

                    DialogManager.getInstance().cancelLoading();

                    break;
            }
        });

        // initLocationRequest must run before the client connects, because onConnected passes
        // locationRequest to requestLocationUpdates.
        if (mGoogleApiClient == null)
        {
            initLocationRequest();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .enableAutoManage(this, this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private void setActionBar()
    {
        switch (mode)
        {
            case 0:
                setTitle(getString(R.string.gateway));
                break;

            case 1:
                setTitle(getString(R.string.car_park));
                break;

            case 2:
                setTitle(getString(R.string.bike));
                break;
        }

        setBack(true);

        // Only the park and bike modes get the list button, which toggles NearStationListFragment:
        // it opens it when the back stack is empty and pops it when exactly one entry is present.
        if (mode != 0)
        {
            setButton(2, R.drawable.transport_list_icon).setOnClickListener(view ->
            {
                FragmentManager fm = getSupportFragmentManager();

                if (fm.getBackStackEntryCount() < 1)
                {
                    switch (mode)
                    {
                        case 1:
                            // The list is not opened until the matching result has arrived through
                            // update, because the fragment is built from that data.
                            if (parkInfoRes == null) return;
                            break;

                        case 2:
                            if (stationBikeRes == null) return;
                            break;
                    }

                    switchToTransportParkingListFragment();
                }
                else if (fm.getBackStackEntryCount() == 1)
                    fm.popBackStack();
            });
        }
    }

    private void findView()
    {
        // The map uses the framework FragmentManager, while the list fragment and back stack use
        // the support FragmentManager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        btn_image1 = findViewById(R.id.btn_image1);
        btn_image2 = findViewById(R.id.btn_image2);
        subtitle_layout = findViewById(R.id.subtitle_layout);
        parking_location_btn = findViewById(R.id.parking_location_btn);
        station_location_btn = findViewById(R.id.station_location_btn);
        mylocation_btn = findViewById(R.id.mylocation_btn);
        near_text = findViewById(R.id.near_text);
        station_text = findViewById(R.id.station_text);
        distance_text = findViewById(R.id.distance_text);
        predict_text = findViewById(R.id.predict_text);
        btn_text1 = findViewById(R.id.btn_text1);
        btn_text2 = findViewById(R.id.btn_text2);
    }

    /**
     * Attaches the header and button handlers; it is called from onCreate in mode 0 and from
     * update after markers exist, and each call replaces the previous listeners.
     */
    private void setListen()
    {
        subtitle_layout.setOnClickListener(view ->
        {
            // Tapping the header with a place name shown jumps to that place.
            if (station_text.length() > 0)
            {
                switch (mode)
                {
                    case 1:
                        // Finds the result whose Chinese name equals the shown text, then opens
                        // its info window and zooms to level 20; if no name matches, nothing
                        // happens.
                        for (int i = 0; i < parkInfoRes.results.length; i++)
                        {
                            if (station_text.getText().toString().equals(parkInfoRes.results[i].name.Zh_tw))
                            {
                                // The adapter has to be set before showInfoWindow, because the map
                                // draws the window with whichever adapter is current.
                                mMap.setInfoWindowAdapter(adapterMap.get("" + i));
                                mMarkerArray.get(i).showInfoWindow();
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        parkInfoRes.results[i].position.lat,
                                        parkInfoRes.results[i].position.lng), 20));
                                return;
                            }
                        }
                        break;

                    case 2:
                        for (int i = 0; i < stationBikeRes.results.length; i++)
                        {
                            if (station_text.getText().toString().equals(stationBikeRes.results[i].name.Zh_tw))
                            {
                                mMap.setInfoWindowAdapter(adapterMap.get("" + i));
                                mMarkerArray.get(i).showInfoWindow();
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        stationBikeRes.results[i].position.lat,
                                        stationBikeRes.results[i].position.lng), 20));
                                return;
                            }
                        }
                        break;

                    case 0:
                        // In mode 0 the header tap acts as the station button, re-framing the exit
                        // and station.
                        station_location_btn.performClick();
                        break;

                    default:
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(itemLatLng, 20));
                        break;
                }
            }
        });

        // Resets the header to the nearest result (index 0), with the station as the origin, and
        // frames the station together with that nearest place.
        parking_location_btn.setOnClickListener(view ->
        {
            near_text.setVisibility(View.VISIBLE);
            distance_text.setText(setStationDisplay());

            showMapAnimateCamera(stationLatLng, itemLatLng);

            switch (mode)
            {
                case 1: //Car
                    station_text.setText(parkInfoRes.results[0].name.Zh_tw);
                    // Marker 0's snippet is "0", so this picks the adapter for the first result.
                    mMap.setInfoWindowAdapter(adapterMap.get(mMarkerArray.get(0).getSnippet()));
                    mMarkerArray.get(0).showInfoWindow();

                    if (parkInfoRes.results[0].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, parkInfoRes.results[0].distance * 1000));
                    else
                        predict_text.setText(df.format(parkInfoRes.results[0].distance) + " " + getString(R.string.km));
                    break;

                case 2:
                    if (language.contains("zh"))
                        station_text.setText(stationBikeRes.results[0].name.Zh_tw);
                    else
                    {
                        if (stationBikeRes.results[0].name.En != null && stationBikeRes.results[0].name.En.length() > 0)
                            station_text.setText(stationBikeRes.results[0].name.En);
                        else
                            station_text.setText(stationBikeRes.results[0].name.Zh_tw);
                    }

                    mMap.setInfoWindowAdapter( adapterMap.get(mMarkerArray.get(0).getSnippet()));
                    mMarkerArray.get(0).showInfoWindow();

                    if (stationBikeRes.results[0].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, stationBikeRes.results[0].distance * 1000));
                    else
                        predict_text.setText(df.format(stationBikeRes.results[0].distance) + " " + getString(R.string.km));
                    break;

            }
        });

        // In park and bike modes this pans to the station but the header still describes result 0;
        // in mode 0 it frames both points and fetches the walking distance again.
        station_location_btn.setOnClickListener(view ->
        {
            near_text.setVisibility(View.VISIBLE);
            distance_text.setText(setStationDisplay());

            switch (mode)
            {
                case 1:
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(stationLatLng));
                    station_text.setText(parkInfoRes.results[0].name.Zh_tw);

                    if (parkInfoRes.results[0].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, parkInfoRes.results[0].distance * 1000));
                    else
                        predict_text.setText(df.format(parkInfoRes.results[0].distance) + " " + getString(R.string.km));
                    break;

                case 2:
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(stationLatLng));

                    if (language.contains("zh"))
                        station_text.setText(stationBikeRes.results[0].name.Zh_tw);
                    else
                    {
                        if(stationBikeRes.results[0].name.En!=null && stationBikeRes.results[0].name.En.length()>0)
                            station_text.setText(stationBikeRes.results[0].name.En);
                        else
                            station_text.setText(stationBikeRes.results[0].name.Zh_tw);
                    }

                    if(stationBikeRes.results[0].distance<1)
                        predict_text.setText(getString(R.string.unit_meter, stationBikeRes.results[0].distance*1000));
                    else
                        predict_text.setText(df.format(stationBikeRes.results[0].distance)+" "+getString(R.string.km));
                    break;

                case 0:
                    showMapAnimateCamera(itemLatLng, stationLatLng);

                    //Call get distance API
                    doDistanceGet(setStationDisplay(), itemLatLng, stationLatLng);
                    break;
            }
        });

        // Without a fix, only a toast is shown; with a fix, the map pans to the user and the
        // header switches to measuring from there.
        mylocation_btn.setOnClickListener(view ->
        {
            if (mLocation != null)
            {
                near_text.setVisibility(View.VISIBLE);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
                //get distance API
                if (!distance_text.getText().toString().equals(getString(R.string.my_location)))
                {
                    // The walking distance runs from the current target (exit or nearest place) to
                    // the user's position.
                    doDistanceGet(getString(R.string.my_location), itemLatLng,
                            new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                }
            }
            else
                Toast.makeText(StationInfoMapActivity.this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns the Chinese name for any language containing "zh"; otherwise it returns the English
     * name, falling back to the Chinese one when the English name is empty.
     */
    private String setStationDisplay()
    {
        if (language.contains("zh"))
            return stationName;
        else
            return stationNameEn.length() > 0 ? stationNameEn : stationName;
    }

    /**
     * Animates to fit both points in a box 0.9 of the screen width by 0.4 of its height, padded by
     * 0.1 of the width; on 1080x1920 that is 972x768 with 108 padding.
     */
    private void showMapAnimateCamera(LatLng place1, LatLng place2)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(place1);
        builder.include(place2);
        LatLngBounds bounds = builder.build();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        CameraUpdate reg = CameraUpdateFactory.newLatLngBounds(bounds,
                (int) ((double) displayMetrics.widthPixels * 0.9),
                (int) ((double) displayMetrics.heightPixels * 0.4),
                (int) ((double) displayMetrics.widthPixels * 0.1));
        mMap.animateCamera(reg);
    }

    /**
     * Asks for high-accuracy fixes every 5 seconds, with the same value as the fastest rate so
     * updates come no faster than that.
     */
    private void initLocationRequest()
    {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Info window for one park or bike result; its text is filled once in the constructor from the
     * result array selected by mode, so later data changes do not update a built window.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private View mWindow;

        CustomInfoWindowAdapter(int i)
        {
            mWindow = View.inflate(StationInfoMapActivity.this, R.layout.transport_parking_info, null);
            TextView title = mWindow.findViewById(R.id.title);
            TextView address = mWindow.findViewById(R.id.address);
            TextView fee = mWindow.findViewById(R.id.fee);
            TextView total = mWindow.findViewById(R.id.total_seat);

            // Reads parkInfoRes or stationBikeRes at index i, so it may only be built after that
            // array is set and while i is in range.
            switch (mode)
            {
                case 1:
                    title.setText(parkInfoRes.results[i].name.Zh_tw);

                    address.setText(parkInfoRes.results[i].address);

                    // An empty fee string hides the fee row instead of showing a blank line.
                    if (!parkInfoRes.results[i].fee.equals(""))
                    {
                        fee.setText(parkInfoRes.results[i].fee);
                        fee.setVisibility(View.VISIBLE);
                    }
                    else
                        fee.setVisibility(View.GONE);

                    total.setText( getString(R.string.unit_park_space_total, parkInfoRes.results[i].car.total) );
                    break;

                case 2:
                    if (language.contains("zh"))
                        title.setText(stationBikeRes.results[i].name.Zh_tw);
                    else
                    {
                        if (stationBikeRes.results[i].name.En != null && stationBikeRes.results[i].name.En.length() > 0)
                            title.setText(stationBikeRes.results[i].name.En);
                        else
                            title.setText(stationBikeRes.results[i].name.Zh_tw);
                    }

                    address.setText(stationBikeRes.results[i].address);
                    fee.setVisibility(View.GONE);

                    // Joins the rentable and returnable counts into one line, e.g. 5 and 3 give
                    // "<borrowable> : 5，<parking> : 3".
                    total.setText(  getString(R.string.borrowable) + String.format(" : %d，", stationBikeRes.results[i].availableRent) +
                    getString(R.string.parking) + String.format(" : %d", stationBikeRes.results[i].availableReturn));
                    break;
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // getLastLocation can return null before any fix; the my-location button handles that with
        // a toast.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onConnectionSuspended(int i) { mLocation = null; }

    @Override
    public void onLocationChanged(Location location)
    {
        mLocation = location;
    }

    /**
     * Because of enableAutoManage, the location client's connection follows this lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The observer is added again in onStart and onResume because onPause removes it. Results
        // that arrive while paused are not delivered.
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        DataManager.getInstance().deleteObserver(this);
    }

    /**
     * Passes the current result set to the list fragment as JSON, under a key chosen by mode.
     */
    private void switchToTransportParkingListFragment()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);

        switch (mode)
        {
            case 1:
                bundle.putString("ParkInfoRes", new Gson().toJson(parkInfoRes, ParkInfoRes.class));
                break;

            case 2:
                bundle.putString("StationBikeRes", new Gson().toJson(stationBikeRes, StationBikeRes.class));
                break;
        }

        switchTo(new NearStationListFragment(), bundle);
    }

    /**
     * Sets the origin label, shows the estimating text, and then replaces it with the walking
     * distance when the API answers.
     */
    private void doDistanceGet(String text, LatLng start_point, LatLng end_point)
    {
        distance_text.setText(text);
        predict_text.setText(getString(R.string.estimating));

        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(start_point.latitude, start_point.longitude),
                new com.google.maps.model.LatLng(end_point.latitude, end_point.longitude), TravelMode.WALKING, res ->
        {
            try
            {
                // The API answers off the main thread, so the text change is posted to the UI
                // thread.
                runOnUiThread(() ->
                {
                    // For "OK", distances above 1000 m use the API's readable text, and others use
                    // unit_meter2, e.g. 850 becomes the 850-metre string; any other status shows
                    // its second comma-separated part.
                    if (res.rows[0].elements[0].status.equals("OK"))
                    {
                        if (res.rows[0].elements[0].distance.inMeters > 1000)
                            predict_text.setText(res.rows[0].elements[0].distance.humanReadable);
                        else
                            predict_text.setText(getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters));
                    }
                    else
                        predict_text.setText(res.rows[0].elements[0].status.split(",")[1]);
                });
            }
            catch (Exception e) { }
        });
    }

    /**
     * Requests live bike availability for the given station ids; mode 1 is what update checks for
     * before accepting the reply.
     */
    private void doStationBike(String[] stationNo)
    {
        StationBikeReq mStationBikeReq = new StationBikeReq();
        mStationBikeReq.stationID = stationNo;
        mStationBikeReq.mode = 1;

        DataManager.getInstance().updateStationBikeData(mStationBikeReq);
    }

    /**
     * DataManager can call this off the main thread, so every view and map change below is posted
     * with runOnUiThread.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        if (arg instanceof ParkInfoRes)
        {
            // Stored before posting, so the list button and later handlers see the data even if
            // the posted block skips drawing.
            parkInfoRes = (ParkInfoRes) arg;
            runOnUiThread(() ->
            {
                // Only a successful reply in park mode draws markers; other replies are stored but
                // not drawn.
                if (parkInfoRes.status == 0 && mode == 1) //泊車
                {
                    station_text.setText(parkInfoRes.results[0].name.Zh_tw);

                    if (parkInfoRes.results[0].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, parkInfoRes.results[0].distance * 1000));
                    else
                        predict_text.setText(df.format(parkInfoRes.results[0].distance) + " " + getString(R.string.km));

                    // The nearest park becomes the target for the parking button and the
                    // my-location distance.
                    itemLatLng = new LatLng(parkInfoRes.results[0].position.lat, parkInfoRes.results[0].position.lng);

                    for (int i = 0; i < parkInfoRes.results.length; i++)
                    {
                        MarkerOptions markerOption = new MarkerOptions()
                                .position(new LatLng(parkInfoRes.results[i].position.lat, parkInfoRes.results[i].position.lng))
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.transport_parking_icon))
                                .snippet(String.valueOf(i));

                        Marker marker = mMap.addMarker(markerOption);
                        mMarkerArray.add(marker);
                        // Adapters are built in the same pass as the markers, so marker i, adapter
                        // key "i" and results[i] always refer to the same park.
                        adapterMap.put(String.valueOf(i), new CustomInfoWindowAdapter(i));
                    }

                    mMap.setInfoWindowAdapter(adapterMap.get("0"));
                    // Opens the window of the nearest park, then wires the header buttons now that
                    // the data exists.
                    mMarkerArray.get(0).showInfoWindow();

                    setListen();

                    DialogManager.getInstance().cancelLoading();
                }
            });
        }
        else if (arg instanceof StationBikeRes)
        {
            StationBikeRes res = (StationBikeRes) arg;

            // Accepts only successful replies to the mode-1 request sent by doStationBike.
            if (res.status == 0 && res.mode == 1)
            {
                stationBikeRes = res;

                runOnUiThread(() ->
                {
                    // One view is reused for every marker: its counts are reset on each pass and
                    // then copied into a new bitmap, so each marker keeps its own numbers.
                    View markerRes = (View) View.inflate(StationInfoMapActivity.this, R.layout.transport_bicycle_btn, null);
                    TextView rent = markerRes.findViewById(R.id.rent_number);
                    TextView dock = markerRes.findViewById(R.id.return_number);

                    rent.setVisibility(View.VISIBLE);
                    dock.setVisibility(View.VISIBLE);

                    for (int i = 0; i < stationBikeRes.results.length; i++)
                    {
                        // Copies the distance from the bike records by index, which assumes the
                        // reply lists stations in the order their ids were sent and has no more
                        // entries than the records.
                        stationBikeRes.results[i].distance = bikeStationRecordRes.results[i].distance;//get after distance

                        rent.setText(String.valueOf(stationBikeRes.results[i].availableRent));
                        dock.setText(String.valueOf(stationBikeRes.results[i].availableReturn));

                        MarkerOptions markerOption = new MarkerOptions()
                                .position(new LatLng(stationBikeRes.results[i].position.lat, stationBikeRes.results[i].position.lng))
                                .anchor(0.5f, 1.0f)
                                .snippet(String.valueOf(i))
                                .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(StationInfoMapActivity.this, markerRes)));

                        Marker marker = mMap.addMarker(markerOption);
                        mMarkerArray.add(marker);
                        adapterMap.put(String.valueOf(i), new CustomInfoWindowAdapter(i));
                    }

                    mMap.setInfoWindowAdapter(adapterMap.get("0"));
                    mMarkerArray.get(0).showInfoWindow();

                    setListen();

                    DialogManager.getInstance().cancelLoading();
                });
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Exit and station markers consume the tap (returning true), so they open no window and do
        // not move the camera.
        if (marker.getSnippet().equals("exit_marker") || marker.getSnippet().equals("station_marker"))//出口/站牌
            return true;
        else
        {
            near_text.setVisibility(View.INVISIBLE);
            distance_text.setText(setStationDisplay());

            switch (mode)
            {
                case 1:
                    // The snippet of a result marker is its index in the result array, and it is
                    // parsed back to pick the result.
                    station_text.setText(parkInfoRes.results[Integer.valueOf(marker.getSnippet())].name.Zh_tw);

                    if (parkInfoRes.results[Integer.valueOf(marker.getSnippet())].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, parkInfoRes.results[Integer.valueOf(marker.getSnippet())].distance * 1000));
                    else
                        predict_text.setText(df.format(parkInfoRes.results[Integer.valueOf(marker.getSnippet())].distance) + " " + getString(R.string.km));
                    break;

                case 2:
                    if (language.contains("zh"))
                        station_text.setText(stationBikeRes.results[Integer.valueOf(marker.getSnippet())].name.Zh_tw);
                    else
                    {
                        if (stationBikeRes.results[Integer.valueOf(marker.getSnippet())].name.En != null && stationBikeRes.results[Integer.valueOf(marker.getSnippet())].name.En.length() > 0)
                            station_text.setText(stationBikeRes.results[Integer.valueOf(marker.getSnippet())].name.En);
                        else
                            station_text.setText(stationBikeRes.results[Integer.valueOf(marker.getSnippet())].name.Zh_tw);
                    }

                    if (stationBikeRes.results[Integer.valueOf(marker.getSnippet())].distance < 1)
                        predict_text.setText(getString(R.string.unit_meter, stationBikeRes.results[Integer.valueOf(marker.getSnippet())].distance * 1000));
                    else
                        predict_text.setText(df.format(stationBikeRes.results[Integer.valueOf(marker.getSnippet())].distance) + " " + getString(R.string.km));
                    break;

            }

            // Centres on the marker and selects its adapter; returning false then lets the map
            // open that marker's info window with this adapter.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            mMap.setInfoWindowAdapter( adapterMap.get(marker.getSnippet()) );

            return false;
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Closes the list fragment if it is open; otherwise leaves the screen.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        else if (fm.getBackStackEntryCount() < 1)
            finish();
    }

    @Override
    public void onDataPass(int RES, int capture_view)
    {
        FragmentManager fm = getSupportFragmentManager();

        // Closes the list first so the map is visible when the camera moves.
        if (fm.getBackStackEntryCount() >= 1)
            fm.popBackStack();

        near_text.setVisibility(View.INVISIBLE);
        distance_text.setText(setStationDisplay());

        switch (RES)
        {
            case 1: //Parking
                station_text.setText(parkInfoRes.results[capture_view].name.Zh_tw);

                if (parkInfoRes.results[capture_view].distance < 1)
                    predict_text.setText(getString(R.string.unit_meter, parkInfoRes.results[capture_view].distance * 1000));
                else
                    predict_text.setText(df.format(parkInfoRes.results[capture_view].distance) + " " + getString(R.string.km));

                mMap.setInfoWindowAdapter( adapterMap.get(String.valueOf(capture_view)));
                mMarkerArray.get(capture_view).showInfoWindow();

                // Uses zoom 17 here, while a header tap zooms to 20.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(parkInfoRes.results[capture_view].position.lat, parkInfoRes.results[capture_view].position.lng), 17));
                break;

            case 2: //Bicycle
                if (language.contains("zh"))
                    station_text.setText(stationBikeRes.results[capture_view].name.Zh_tw);
                else
                {
                    if (stationBikeRes.results[capture_view].name.En != null && stationBikeRes.results[capture_view].name.En.length() > 0)
                        station_text.setText(stationBikeRes.results[capture_view].name.En);
                    else
                        station_text.setText(stationBikeRes.results[capture_view].name.Zh_tw);
                }

                if (stationBikeRes.results[capture_view].distance < 1)
                    predict_text.setText(getString(R.string.unit_meter, stationBikeRes.results[capture_view].distance * 1000));
                else
                    predict_text.setText(df.format(stationBikeRes.results[capture_view].distance) + " " + getString(R.string.km));

                mMap.setInfoWindowAdapter( adapterMap.get(String.valueOf(capture_view)));
                mMarkerArray.get(capture_view).showInfoWindow();

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng
                        (stationBikeRes.results[capture_view].position.lat, stationBikeRes.results[capture_view].position.lng), 17));
                break;

        }
    }

}

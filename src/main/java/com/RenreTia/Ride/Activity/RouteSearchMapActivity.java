/*
 * Shows a map with a destination marker and a bike-station marker, both passed in through intent
 * extras, fits the camera around them, and shows the walking distance between the two. Taps on a
 * marker or on the station or destination button choose which point the slide-in direction panel
 * refers to, and tapping that panel opens the chosen point in the Google Maps app. A
 * GoogleApiClient, built in onCreate and managed along with the activity, keeps mLocation updated
 * so the my-location button can measure from the user to the station. The direction flag says
 * whether the destination is the start or the end of the trip, which sets the order of the
 * distance query.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.DataType.DistanceMatrixRes;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.DistanceGet;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.RenreTia.Ride.Tools.ViewAnimation;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.model.TravelMode;

public class RouteSearchMapActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener
        ,LocationListener,GoogleMap.OnMapClickListener
{
    /**
     * Kept for the lambdas that need a Context, such as inflating the station icon and showing
     * toasts.
     */
    private Activity mActivity;
    /**
     * Stays null until the getMapAsync callback runs with a location permission granted, so every
     * use outside that callback must check it first.
     */
    private GoogleMap mMap;
    /**
     * Both come from intent extras; a missing coordinate extra reads as 0.0 rather than failing.
     */
    private LatLng goalLatLng,bikeLatLng;
    private String stationName;
    /**
     * True means the destination is the trip start and the station the end, so the distance query
     * runs goal to station; false runs station to goal.
     */
    private boolean direction;
    private MapFragment mFragment;
    private TextView goal_text,bike_text,station_text,distance_text,predict_text;

    private LinearLayout goal_btn,bike_station_btn,mylocation_btn,subtitle_layout,distance_layout,predict_layout;

    /**
     * Latest known fix; null until the API client connects and reports one, and reset to null when
     * the connection is suspended.
     */
    private Location mLocation;
    private LocationRequest locationRequest;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Chooses which point switchToGoogleMap opens: the station when true, the destination when
     * false.
     */
    private boolean isBike=false;
    private ConstraintLayout cl_direction;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_search_map);
        mActivity=this;
        // getExtras() must not be null here, so the caller has to pass at least one extra.
        goalLatLng=new LatLng(getIntent().getExtras().getDouble("Lat"), getIntent().getExtras().getDouble("Lng"));
        bikeLatLng=new LatLng(getIntent().getExtras().getDouble("bike_Lat"),getIntent().getExtras().getDouble("bike_Lng"));
        direction = getIntent().getExtras().getBoolean("direction");
        stationName = getIntent().getExtras().getString("stationName", "");

        setActionBar();

        // findView must run before initText and setListen, because both use the views it looks up.
        findView();
        initText();
        setListen();


        mFragment.getMapAsync(googleMap->
        {
            // Without a location permission the map is never stored, so mMap stays null and the
            // button handlers skip their map work.
            if (!checkSelfPermission())
                return;

            this.mMap = googleMap;

            // Shows the location dot but hides the built-in button, since mylocation_btn handles
            // that action itself.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMapClickListener(this);

            try
            {
                // Fits both markers in one view; the padding is 40% of the screen width, so a 1080
                // px wide screen gets 432 px on each side.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(goalLatLng);
                builder.include(bikeLatLng);

                LatLngBounds latLngBounds = builder.build();
                DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

                CameraUpdate mCameraUpdate= CameraUpdateFactory.newLatLngBounds(latLngBounds, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels,(int)(mDisplayMetrics.widthPixels * 0.4));

                mMap.moveCamera(mCameraUpdate);
            } catch (Exception ex)
            {
                // If building or applying the bounds throws, fall back to a close zoom on the
                // station.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bikeLatLng, 18));
            }

            //目的地
            MarkerOptions goal = new MarkerOptions().position(goalLatLng)
                    .zIndex(1.0f).snippet("goal")
                    .icon(BitmapDescriptorFactory.fromResource((getIntent().getExtras().getBoolean("direction") ? R.drawable.ic_location_a : R.drawable.ic_location_b)));

            // The snippet "goal" is what the marker click listener switches on; the icon is the _a
            // drawable when direction is true and the _b drawable otherwise.
            mMap.addMarker(goal);

            //車站
            View view = View.inflate(mActivity, R.layout.transport_bicycle_btn, null);
            TextView rent_number = view.findViewById(R.id.rent_number);
            TextView return_number = view.findViewById(R.id.return_number);

            // The station button layout is reused only as an icon, so its rent and return counts
            // are hidden before it is drawn to a bitmap.
            rent_number.setVisibility(View.GONE);
            return_number.setVisibility(View.GONE);

            MarkerOptions bike = new MarkerOptions();

            // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the station
            // coordinates.
            bike.position(bikeLatLng)
                    .anchor(0.5f, 1.0f)
                    .snippet("bike")
                    .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(mActivity,view)));

            mMap.addMarker(bike);

            // doDistanceGet writes the start label into station_text (or the end label into
            // distance_text), so this check lets the query run once; after the my-location button
            // resets those labels, it can run again.
            if(direction){
                if(!station_text.getText().toString().equals(getString(R.string.start_position_for_button)))
                {
                    doDistanceGet(getString(R.string.start_position_for_button), stationName, goalLatLng, bikeLatLng);
                }
            }else{
                if(!distance_text.getText().toString().equals(getString(R.string.end_position_for_button)))
                {
                    doDistanceGet(stationName, getString(R.string.end_position_for_button), bikeLatLng, goalLatLng);
                }
            }



            //設定 Marker 點選事件
            mMap.setOnMarkerClickListener(marker ->
            {
                // The snippet tells the two markers apart and sets which point the panel opens; a
                // snippet matching neither case leaves isBike unchanged.
                switch (marker.getSnippet())
                {
                    case "bike":
                        isBike=true;
                        break;
                    case "goal":
                        isBike=false;
                        break;
                }

                if (cl_direction.getVisibility()==View.GONE)
                {
                    cl_direction.setVisibility(View.VISIBLE);
                    ViewAnimation.slideLeft(this, cl_direction, 100L, status ->
                    {
                    });
                    // onMapClick removes its own listener when it hides the panel, so it is
                    // registered again whenever the panel is shown.
                    mMap.setOnMapClickListener(this);
                }

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18));
                // Returning true consumes the tap, so the map's default marker behaviour does not
                // run on top of the zoom above.
                return true;
            });
        });

        // The client is built only once; initLocationRequest runs first because onConnected passes
        // locationRequest to the update request.
        if (mGoogleApiClient == null)
        {
            initLocationRequest();
            // enableAutoManage ties connecting and disconnecting to this activity's lifecycle, so
            // no manual connect or disconnect calls are made.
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
        setTitle(getString(R.string.search_route));
        setBack(true);
    }

    //find id
    private void findView()
    {
        // The map is a framework MapFragment, so it is found through getFragmentManager and not
        // the support manager.
        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        distance_layout=(LinearLayout)findViewById(R.id.distance_layout);
        predict_layout=(LinearLayout)findViewById(R.id.predict_layout);
        subtitle_layout=(LinearLayout)findViewById(R.id.subtitle_layout);
        goal_btn=(LinearLayout)findViewById(R.id.goal_btn);
        bike_station_btn=(LinearLayout)findViewById(R.id.bike_station_btn);
        mylocation_btn=(LinearLayout)findViewById(R.id.mylocation_btn);
        station_text=(TextView)findViewById(R.id.station_text);
        distance_text=(TextView)findViewById(R.id.distance_text);
        predict_text=(TextView)findViewById(R.id.predict_text);
        bike_text=(TextView)findViewById(R.id.bike_text);
        goal_text=(TextView)findViewById(R.id.goal_text);
        cl_direction=(ConstraintLayout)findViewById(R.id.cl_direction);
    }

    //init text
    private void initText()
    {
        // Labels the station and destination buttons as start or end according to direction.
        station_text.setText(stationName);
        bike_text.setText(getString((direction?R.string.station_start_for_button:R.string.station_end_for_button)));
        goal_text.setText(getString((direction?R.string.start_position_for_button:R.string.end_position_for_button)));
    }

    //set listen
    private void setListen()
    {
        // These handlers use mMap, so they do nothing with the map if tapped before it is ready or
        // when permission was refused.
        subtitle_layout.setOnClickListener(view->
        {
            // The subtitle tap only recentres on the station and leaves the panel and isBike
            // unchanged.
            if (mMap == null)
                return;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bikeLatLng, 18));
        });

        bike_station_btn.setOnClickListener(view->
        {
            if (mMap != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bikeLatLng, 18));
            // isBike is set even when the map is not ready, so the panel still opens the station.
            isBike=true;

            if (cl_direction.getVisibility()==View.GONE)
            {
                cl_direction.setVisibility(View.VISIBLE);
                ViewAnimation.slideLeft(this, cl_direction, 100L, status ->
                {
                });
                if (mMap != null)
                    mMap.setOnMapClickListener(this);
            }
        });

        goal_btn.setOnClickListener(view->
        {
            if (mMap != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(goalLatLng, 18));
            isBike=false;

            if (cl_direction.getVisibility()==View.GONE)
            {
                cl_direction.setVisibility(View.VISIBLE);
                ViewAnimation.slideLeft(this, cl_direction, 100L, status ->
                {
                });
                if (mMap != null)
                    mMap.setOnMapClickListener(this);
            }

            if(!distance_text.getText().toString().equals(getString(R.string.start_position_for_button))||!distance_text.getText().toString().equals(getString(R.string.end_position_for_button)))
            {
                // The same query choice as in the map callback, so tapping the destination can run
                // a distance query the map callback skipped.
                if(direction){
                    if(!station_text.getText().toString().equals(getString(R.string.start_position_for_button)))
                    {
                        doDistanceGet(getString(R.string.start_position_for_button), stationName, goalLatLng, bikeLatLng);
                    }
                }else{
                    if(!distance_text.getText().toString().equals(getString(R.string.end_position_for_button)))
                    {
                        doDistanceGet(stationName, getString(R.string.end_position_for_button), bikeLatLng, goalLatLng);
                    }
                }
            }

        });

        mylocation_btn.setOnClickListener(view->
        {
            // Needs both a location fix and a ready map; otherwise a toast says the position is
            // unavailable.
            if (mLocation!=null && mMap!=null)
            {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 18));
                // Measures walking distance from the current position to the station and relabels
                // the info rows, which re-arms the query guards in the other handlers.
                doDistanceGet(stationName,getString(R.string.my_location),new LatLng(mLocation.getLatitude(), mLocation.getLongitude()),bikeLatLng);

                if (cl_direction.getVisibility()==View.VISIBLE)
                {
                    ViewAnimation.slideRight(this, cl_direction, 100L, status ->
                    {
                        if (status== ViewAnimation.AnimationStatus.OnAnimationEnd)
                        {
                            cl_direction.setVisibility(View.GONE);
                        }
                    });
                    // The panel is being hidden, so map clicks no longer need to be caught.
                    mMap.setOnMapClickListener(null);
                }
            }
            else
            {
                Toast.makeText(mActivity, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
            }
        });

        cl_direction.setOnClickListener(view->
        {
            // The whole panel acts as a button that hands off to the Google Maps app.
            switchToGoogleMap();
        });
    }

    //init google map location
    private void initLocationRequest()
    {
        // Updates every 5 s at high accuracy; the fastest interval equals the interval, so fixes
        // are not delivered faster than that.
        locationRequest = new LocationRequest();

        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    //google map app導航（開啟google map位置）
    private void switchToGoogleMap(){
        Uri gmmIntentUri;
        if(isBike){
            // For the station the query is its encoded name, so Maps searches for it near the
            // given point.
            gmmIntentUri=Uri.parse("geo:"+bikeLatLng.latitude+","+bikeLatLng.longitude+"?z=20&q="+ Uri.encode(stationName));
        }else{
            // For the destination the query is its own coordinates; for example 25.03,121.56 gives
            // geo:25.03,121.56?z=20&q=25.03%2C121.56.
            gmmIntentUri=Uri.parse("geo:"+goalLatLng.latitude+","+goalLatLng.longitude+"?z=20&q="+ Uri.encode(goalLatLng.latitude+","+goalLatLng.longitude));
        }

        Method.logE("gmmIntentUri",""+gmmIntentUri.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // setPackage restricts the intent to the Maps app, so resolveActivity returns null when
        // that app is missing or disabled.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(mapIntent);
        }
        else
        {
            // Shows a snackbar whose action opens the Maps app's system settings page.
            Snackbar snackbar = Snackbar.make(cl_direction, getString(R.string.googleMap_permission), 3000);
            TextView tvMsg = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);

            tvMsg.setPadding(0,0,0,0);
            tvMsg.setTextSize(13);
            tvMsg.setMaxLines(4);

            snackbar.setActionTextColor(getResources().getColor(R.color.blue_8AD1E9));
            snackbar.setAction(getText(R.string.go_to), v->
            {
                Intent intentPermission = new Intent();
                intentPermission.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intentPermission.addCategory(Intent.CATEGORY_DEFAULT);
                intentPermission.setData(Uri.parse("package:" + "com.google.android.apps.maps"));
                startActivity(intentPermission);
            });

            snackbar.getView().setAlpha(0.9f);
            snackbar.show();
        }
    }

    //check permission
    private Boolean checkSelfPermission()
    {
        // Either fine or coarse location is enough for this screen.
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (!checkSelfPermission())
            return;

        // getLastLocation may return null; mLocation is then filled by the first callback to
        // onLocationChanged.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // Clearing the fix makes the my-location button show its toast until new updates arrive.
        mLocation = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    }

    @Override
    public void onLocationChanged(Location location)
    {
        mLocation = location;
    }

    //get walking distance
    private void doDistanceGet(String start,String end, LatLng start_latlng, LatLng end_latlng)
    {

        // Shows both info rows and a "..." placeholder until the request's callback writes the
        // result.
        distance_layout.setVisibility(View.VISIBLE);
        predict_layout.setVisibility(View.VISIBLE);
        station_text.setText(start);
        distance_text.setText(end);
        predict_text.setText("...");
        DistanceGet.getInstance().get(new com.google.maps.model.LatLng(start_latlng.latitude, start_latlng.longitude)
                                     ,new com.google.maps.model.LatLng(end_latlng.latitude, end_latlng.longitude),TravelMode.WALKING, (DistanceMatrixRes res) ->
                {
                    try
                    {
                        // The callback's thread is not known here, so the views are updated on the
                        // UI thread.
                        runOnUiThread(() ->
                        {
                            // Only the first row and element are read, since exactly one origin
                            // and one destination are sent.
                            if (res.rows[0].elements[0].status.equals("OK"))
                            {
                                // Over 1000 m the library's readable text is shown; for example
                                // 850 m is instead formatted through unit_meter2 as the whole
                                // number 850.
                                if(res.rows[0].elements[0].distance.inMeters>1000){
                                    predict_text.setText(res.rows[0].elements[0].distance.humanReadable);
                                }else{
                                    predict_text.setText(getString(R.string.unit_meter2, res.rows[0].elements[0].distance.inMeters));
                                }
                            } else
                            {
                                // For a status other than OK, the piece after the first comma in
                                // the status text is shown.
                                predict_text.setText(res.rows[0].elements[0].status.split(",")[1]);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                    }
                }
        );
    }

    @Override
    public void onDestroy()
    {
        // setMyLocationEnabled needs a location permission, so it is only turned off when a
        // permission is still granted.
        if (mMap!=null)
        {
            // setMyLocationEnabled needs a location permission, which may have been revoked since.
            if (checkSelfPermission())
                mMap.setMyLocationEnabled(false);

            mMap.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // A map click hides the panel, then removes this listener so further clicks do nothing
        // until the panel is shown again.
        if (cl_direction.getVisibility()==View.VISIBLE)
        {
            ViewAnimation.slideRight(this, cl_direction, 100L, status ->
            {
                if (status== ViewAnimation.AnimationStatus.OnAnimationEnd)
                {
                    cl_direction.setVisibility(View.GONE);
                }
            });
            mMap.setOnMapClickListener(null);
        }
    }
}

/*
 * Shows one place on a full-screen Google map, given as coordinates or as an address in the
 * launching intent's extras, and opens Street View or driving directions for it in external apps.
 * onCreate reads the extras, looks up the views and asks for the map asynchronously. When the map
 * is ready and extras exist, startMoveCamera centers it: directly from lat/lng, through the
 * Geocoding task for an address (which then places the marker itself), or on the device location.
 * A fused location client keeps mLocation current for the location button and for that last
 * fallback. Tapping the marker installs an info window chosen by mode and plays a bounce, and the
 * Street View image fetched after a marker is placed reaches the start-point window through the
 * streetView field.
 */
package com.RenreTia.Ride.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Constants;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.FetchImageTask;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.Transport.DrawableFromView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own marker-click, API-connection and location listener, so the map, the API client
 * and the location request all call back into this single instance.
 */
public class DetailMapActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Null until getMapAsync delivers the map; the location button checks for this, while
     * startMoveCamera, addMarker and the adapters assume it is already set.
     */
    private GoogleMap mMap;
    private MapFragment mFragment;
    private TextView tv_address;
    private ImageView img_location;
    private Button btn_streetView, btn_navigation;

    // data
    private String address, name;
    /**
     * Both stay 0.0 when the extras lack them, which startMoveCamera reads as no coordinates
     * given.
     */
    private double lat, lng;
    /**
     * Written by a FetchImageTask after a marker is placed and read when a start-point info window
     * is built; stays null until a fetch returns a non-null bitmap.
     */
    private Bitmap streetView;
    /**
     * Assigned only inside the map callback, so the location button does nothing until the map is
     * ready.
     */
    private LocationManager locationMgr;
    /**
     * Chooses the marker's background, icon, tint, size and anchor in addMarker; 0 when the extra
     * is absent.
     */
    private int category;
    /**
     * Selects the info window adapter in onMarkerClick: "StartPoint", "EndPoint", or any other
     * value for the plain address window.
     */
    private String mode;
    //連續定位
    private LocationRequest locationRequest;
    /**
     * Latest device fix: seeded from the last known location on connect, replaced on every update
     * and cleared when the connection is suspended.
     */
    private Location mLocation;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.detail_map_layout);
        // Without extras every field keeps its default and the map callback never moves the
        // camera.
        Bundle bundle = getIntent().getExtras();

        //get value
        if (bundle != null) {
            mode = bundle.getString("mode");
            name = bundle.getString("name");
            address = bundle.getString("address");
            lat = bundle.getDouble("lat");
            lng = bundle.getDouble("lng");
            category = bundle.getInt("category");
        }

        // setActionBar reads name and address, so it runs after the extras are read; setListen
        // needs the buttons that findView looks up first.
        setActionBar();
        findView();
        setListen();

        if (address != null) {
            tv_address.setText(address);
            tv_address.setVisibility(View.VISIBLE);
        } else {
            tv_address.setVisibility(View.GONE);
        }

        mFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Runs later on the main thread once the map exists; everything that needs mMap, including
        // the first camera move, starts from here.
        mFragment.getMapAsync(googleMap -> {
            mMap = googleMap;

            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(true);// 開啟指南針顯示
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // The map throws a SecurityException here if location permission has not been granted.
            mMap.setMyLocationEnabled(true);

            locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mMap.setOnMarkerClickListener(DetailMapActivity.this);

            if (bundle != null) {
                startMoveCamera();
            }
        });

        img_location.setOnClickListener(v -> {
            if (locationMgr == null || mMap == null) {
                return;
            }
            // Only the network provider is checked; when it is off the user is asked to enable
            // location instead of the camera moving.
            if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (mLocation != null) {
                    LatLng position = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                } else {
                    Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogManager.getInstance().askLocation(this);
            }
        });

        // Built once per instance. enableAutoManage ties connecting and disconnecting to this
        // activity's lifecycle, and initLocationRequest must run first because onConnected hands
        // locationRequest to the update request.
        if (mGoogleApiClient == null) {
            initLocationRequest();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .enableAutoManage(this, this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private void setActionBar() {
        // A null or one-character name falls back to the address as the title; for example a name
        // "A" shows the address instead.
        if (name != null && name.length() > 1) {
            setTitle(name);
        } else {
            setTitle(address);
        }
        setBack(true);
    }

    private void findView() {
        tv_address = (TextView) findViewById(R.id.tv_address);
        img_location = (ImageView) findViewById(R.id.img_location);
        btn_streetView = (Button) findViewById(R.id.btn_streetView);
        btn_navigation = (Button) findViewById(R.id.btn_navigation);
    }

    private void setListen() {
        btn_streetView.setOnClickListener(view -> {
            // Street View is opened at this activity's coordinates, placed after cbll=; the rest
            // of the query is passed through unchanged.
            Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lng + "& cbp=1,yaw,,pitch,zoom&mz=mapZoom");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the base context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK
            // is needed. ActivityNotFoundException is caught in startStreetView, as for the
            // navigation button.
            startStreetView(mapIntent);
        });

        btn_navigation.setOnClickListener(view -> {
            try {
                // An empty saddr leaves the start point to the maps app, daddr is the target, and
                // dirflg=d asks for driving; lat 25.0 and lng 121.5 give daddr=25.0,121.5.
                String uri = "https://maps.google.com/maps?saddr=" + "" + "&daddr=" + lat + "," + lng + "&dirflg=d";
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // Pinning the Google Maps package means a missing app raises
                // ActivityNotFoundException, caught below, instead of the intent resolving to
                // another handler.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.not_support_google_map), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by the Street View button and the click listeners of all three info window adapters;
     * a toast replaces the launch when no app can handle the URI.
     */
    private void startStreetView(Intent mapIntent) {
        try {
            getBaseContext().startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.not_support_google_map), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * High-accuracy fixes every 5 seconds and never faster; these updates land in
     * onLocationChanged.
     */
    private void initLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Failures are not acted on; mLocation then stays null, so the location button shows its
     * unable-to-get-position toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null, in which case mLocation stays null until the first
        // update arrives.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); // 取得上次的位置資訊

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Cleared so a stale fix is not used for centering while the connection is down.
        mLocation = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    private void startMoveCamera() {
        // Coordinates count as given when either is non-zero; a point at 0.0, 0.0 (the default
        // when the extra is absent) falls through to geocoding or the current location.
        if (lat != 0 || lng != 0) {
            LatLng position = new LatLng(lat, lng);
            // Zoom 17 frames the given point closely.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));

            addMarker(position);
            // Fetches a Street View image of the point for the start-point info window; a null
            // result leaves any earlier image in place.
            FetchImageTask fetchImageTask = new FetchImageTask() {
                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        streetView = result;
                    }
                }
            };
            // streetURL is filled with latitude first, then longitude.
            fetchImageTask.execute(String.format(FetchImageTask.streetURL, position.latitude, position.longitude));

        } else {
            // no coordinates given: geocode the address, or fall back to the current location
            if (address != null && address.length() != 0) {
                String url = "";
                try {
                    // {0} takes the URL-encoded address and {1} the result language: a stored
                    // language containing "zh", such as "zh_TW", gives zh-TW, while "en_US" gives
                    // en.
                    url = MessageFormat.format(
                            Constants.getGoogleAPIURL() + "maps/api/geocode/json?address={0}&language={1}&key=YOUR_API_KEY",
                            URLEncoder.encode(address, "UTF-8"),
                            DataManager.getInstance().getSP().getLanguage().contains("zh") ? "zh-TW" : "en");
                    Method.logE("Geocode Request", url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Geocoding geocoding = new Geocoding() {
                };
                // Runs the request off the main thread; its onPostExecute does the camera move,
                // marker and image fetch that the coordinate branch does inline.
                geocoding.execute(url);
            } else {
                // Works only if the location client connected before the map was ready; with
                // mLocation still null the camera stays where it is and no marker is placed.
                if (mLocation != null) {
                    LatLng mFinalPosition = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    // Zoom 20, closer than the 17 used for a known place.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mFinalPosition, 20));
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // The adapter is chosen on each tap, just before the map asks it for a window; each
        // adapter's constructor also replaces the map's info window click listener.
        switch (mode) {
            case "StartPoint":
                mMap.setInfoWindowAdapter(new CustomInfoWindowStartAdapter());
                break;
            case "EndPoint":
                mMap.setInfoWindowAdapter(new CustomInfoWindowEndAdapter());
                break;
            default:
                mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                break;
        }

        animateMarker(marker);

        // Returning false keeps the map's default handling, which opens the info window and
        // centers the camera on the marker.
        return false;
    }

    /**
     * Drops the marker from 100 screen pixels above its real position back onto it with a bounce
     * lasting 1.5 seconds, one frame about every 16 ms.
     */
    private void animateMarker(final Marker marker) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        // The projection is captured once, so the start point stays relative to the view at the
        // moment of the tap even if the camera then moves.
        final Projection proj = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        // Negative y is upward on screen, so the animation starts above the marker.
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1500;
        final BounceInterpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Elapsed time is scaled to the animation length; 750 ms gives 0.5 as the
                // interpolator input.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Linear blend between the two positions: t = 0 puts the marker at the raised
                // start, t = 1 on its real position.
                double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames keep being posted until the interpolated value reaches 1, leaving the
                // marker at its true position.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private void addMarker(LatLng position) {
        // The marker icon is a layout inflated here and rendered to a bitmap by DrawableFromView.
        View customView = View.inflate(DetailMapActivity.this, R.layout.cue_save_icon, null);
        ImageView img = (ImageView) customView.findViewById(R.id.img);

        //set background
        int background;
        // Category 0 gets resource 0, which removes any background; 1 to 3 get green, yellow and
        // red circles, and every other value a blue circle.
        switch (category) {
            case 0://地名
                background = 0;
                break;
            case 1://景點
                background = R.drawable.circle_green2;
                break;
            case 2://美食
                background = R.drawable.circle_yellow;
                break;
            case 3://活動
                background = R.drawable.circle_red;
                break;
            default://默認
                background = R.drawable.circle_blue2;
        }
        img.setBackgroundResource(background);

        //set image
        int myImageViewId;
        switch (category) {
            case 0:
                myImageViewId = R.drawable.ic_transport_place_search_marker;
                break;
            case 1:
                myImageViewId = R.drawable.ic_viewpoint;
                break;
            case 2:
                myImageViewId = R.drawable.ic_restaurant;
                break;
            case 3:
                myImageViewId = R.drawable.ic_activity;
                break;
            default:
                myImageViewId = R.drawable.ic_traffic;
        }
        img.setImageResource(myImageViewId);

        //set image color
        if (category != 0) {
            img.setColorFilter(getResources().getColor(android.R.color.white));
        } else {
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            img.getLayoutParams().width = dp;
            img.getLayoutParams().height = dp;
        }

        // The category 0 pin is anchored at its bottom center so its tip sits on the point; other
        // icons are centered on it.
        MarkerOptions markerOptions = new MarkerOptions().position(position)
                .anchor(0.5f, category == 0 ? 1f : 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(DrawableFromView.create(DetailMapActivity.this, customView)));

        mMap.addMarker(markerOptions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * getInfoWindow returns the whole window, so the map never calls getInfoContents. Its
     * constructor also makes a tap on the info window open Street View at that marker's position.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final TextView tv_address;
        private View mWindow;

        CustomInfoWindowAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.balloon_address, null);
            tv_address = (TextView) mWindow.findViewById(R.id.tv_address);
            tv_address.setText(address);

            mMap.setOnInfoWindowClickListener(marker -> {
                Uri gmmIntentUri = Uri.parse("google.streetview:cbll="
                        + marker.getPosition().latitude + "," + marker.getPosition().longitude
                        + "& cbp=1,yaw,,pitch,zoom&mz=mapZoom");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startStreetView(mapIntent);
            });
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

    /**
     * Shows the address and the Street View image held when the marker was tapped, so the image is
     * blank if the fetch has not finished by then.
     */
    private class CustomInfoWindowStartAdapter implements GoogleMap.InfoWindowAdapter {

        private final TextView mAddress;
        private final ImageView mStreetView;
        private View mWindow;

        CustomInfoWindowStartAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.balloon_address_start, null);
            mAddress = (TextView) mWindow.findViewById(R.id.address);
            mAddress.setText(address);

            mStreetView = (ImageView) mWindow.findViewById(R.id.streetView);
            mStreetView.setImageBitmap(streetView);

            mMap.setOnInfoWindowClickListener(marker -> {
                Uri gmmIntentUri = Uri.parse("google.streetview:cbll="
                        + marker.getPosition().latitude + "," + marker.getPosition().longitude
                        + "& cbp=1,yaw,,pitch,zoom&mz=mapZoom");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startStreetView(mapIntent);
            });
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

    /**
     * Same as the plain address window but inflated from the end-point layout.
     */
    private class CustomInfoWindowEndAdapter implements GoogleMap.InfoWindowAdapter {

        private final TextView mAddress;
        private View mWindow;

        CustomInfoWindowEndAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.balloon_address_end, null);
            mAddress = (TextView) mWindow.findViewById(R.id.address);
            mAddress.setText(address);

            mMap.setOnInfoWindowClickListener(marker -> {
                Uri gmmIntentUri = Uri.parse("google.streetview:cbll="
                        + marker.getPosition().latitude + "," + marker.getPosition().longitude
                        + "& cbp=1,yaw,,pitch,zoom&mz=mapZoom");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startStreetView(mapIntent);
            });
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

    /**
     * Looks up the address with the geocoding JSON API and yields the location of its first
     * result; on the main thread it then centers the map, adds a marker and fetches the Street
     * View image.
     */
    private class Geocoding extends AsyncTask<String, Integer, LatLng> {

        double pointlat0, pointlng0;

        @Override
        protected LatLng doInBackground(String... urls) {

            try {
                HttpGet httpGet = new HttpGet(urls[0]);
                HttpParams params = new BasicHttpParams();
                // Only the connection timeout, 3 seconds, is set here.
                HttpConnectionParams.setConnectionTimeout(params, 3000);

                HttpClient httpclient = new DefaultHttpClient(params);
                HttpResponse response = httpclient.execute(httpGet);

                // Any status other than 200 returns null, so onPostExecute leaves the map
                // unchanged.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String xmlString = EntityUtils.toString(httpEntity);
                    JSONObject jsonObject = new JSONObject(xmlString);
                    JSONArray array = jsonObject.getJSONArray("results");
                    // results[0].geometry.location supplies lat and lng, read as strings and
                    // parsed; an empty results array makes getJSONObject(0) throw, which is caught
                    // below and yields null.
                    Double lat = Double.parseDouble((array.getJSONObject(0)
                            .getJSONObject("geometry")
                            .getJSONObject("location")).getString("lat"));

                    Double lon = Double.parseDouble((array.getJSONObject(0)
                            .getJSONObject("geometry")
                            .getJSONObject("location")).getString("lng"));
                    pointlat0 = lat;
                    pointlng0 = lon;

                    return new LatLng(pointlat0, pointlng0);
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(LatLng point) {
            // A null point means the lookup failed: no camera move, marker or image fetch.
            if (point == null) {
                return;
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
            addMarker(point);
            FetchImageTask fetchImageTask = new FetchImageTask() {
                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        streetView = result;
                    }
                }
            };
            fetchImageTask.execute(String.format(FetchImageTask.streetURL, point.latitude, point.longitude));
        }
    }
}

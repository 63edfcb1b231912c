/*
 * Lets the user pick one address on a map and hands it back to the calling screen. Once the map is
 * ready, the camera is placed from the extras: a stored address, start coordinates or the device
 * position. Each time the camera comes to rest, its centre is reverse geocoded into the text box,
 * first with the device Geocoder and, if that fails, with the web geocoding service through
 * AsyncTasks. Typing schedules a debounced place autocomplete, and picking a suggestion forward
 * geocodes the text and moves the camera there. The UI callbacks and the tasks share the lock
 * flag, placeID and addressMinor, and the confirm button returns them with result code 300.
 */
package com.RenreTia.Ride.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.RenreTia.Constants;
import com.RenreTia.Ride.DataType.Point;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.HttpMethod;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.textView.MyCustomAutoCompleteTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAddressMapActivity extends BaseActivity
{
    /*=====Root=====*/
    private String mode;
    /**
     * Place ID of the latest web geocoding result. The tasks write it from their background
     * threads, and getLocationFromMap clears it. It is returned only when non-null.
     */
    private String placeID;
    /**
     * Second-language form of the chosen address. When the UI language is not Chinese, the zh-TW
     * lookups store their result here. It is returned as "addressMinor" even when null.
     */
    private String addressMinor;
    /*=====Location=====*/
    private String provider;
    /**
     * myPosition holds the last device fix and nowPosition copies it. nowPosition biases
     * autocomplete and is the target of the my-location button, and it is null until a fix has
     * been found.
     */
    private LatLng nowPosition, myPosition;
    private LocationManager locationMgr;
    /**
     * When true and an address is stored, startMoveCamera uses startLat/startLng instead of
     * geocoding the address. It is cleared after one use.
     */
    private boolean isUsePosition = false;
    /*=====Map=====*/
    private GoogleMap mMap;
    private ImageView img_location;
    /**
     * Confirm button. It is hidden whenever the camera moves or the text changes, and shown again
     * only after a lookup yields an address.
     */
    private Button img_set;
    /*=====Geocoding=====*/
    private Geocoder geocoder;
    private Geocoder geocoderEn;
    private ReGeocodingEn reGeocodingEn;
    /**
     * Forward geocoding template. MessageFormat fills {0} with the URL-encoded address and {1}
     * with the language code, "zh-TW" or "en".
     */
    private String Geocode = Constants.getGoogleAPIURL() + "maps/api/geocode/json?address={0}&language={1}&key=YOUR_API_KEY";
    /**
     * Reverse geocoding template. {0} takes the URL-encoded "lat,lng" pair and {1} the language
     * code.
     */
    private String reGeocode = Constants.getGoogleAPIURL() + "maps/api/geocode/json?latlng={0}&language={1}&key=YOUR_API_KEY";
    private ReGeocoding reGeocoding = new ReGeocoding();
    /**
     * Last list from the device Geocoder, shared by doGeocoding and getLocationFromMap.
     */
    private List<Address> geocodeAddress = null;
    /**
     * Copied from the "Oversea" extra. When true, the confirm button skips the area check.
     */
    private boolean oversea = false;
    /**
     * When true, the next camera-idle event skips reverse geocoding and then clears the flag, so a
     * camera move made by code keeps the address already shown. It starts set for the end-point
     * modes and is set again after each successful forward geocode.
     */
    private boolean lock = false;
    /**
     * UI language code from DataManager. Lookups branch on contains("zh") and contains("en"), so a
     * code containing neither takes the non-Chinese branches without starting the English tasks.
     */
    private String language;
    private String storedAddress;
    /**
     * A value of 0.0 in either start coordinate means "not provided" in startMoveCamera.
     */
    private double startLat = 0.0;
    private double startLng = 0.0;
    /*=====AutoComplete Place=====*/
    Handler handler = new Handler();
    Runnable workRunnable;
    private MyCustomAutoCompleteTextView act_address;

    /**
     * Suggestion adapter. Each autocomplete response replaces it with a new adapter holding that
     * response's list.
     */
    private ArrayAdapter<String> adapter;

    /**
     * Handles the reply to the location-permission request. Any denied entry shows a toast and
     * stops, and AutoFindMyPosition is retried only when every entry is granted. An empty result
     * array, as on a cancelled request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length < 1) return;
        /*===定位權限===*/
        if (requestCode == Reference.Request_PERMISSION)
        {
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, R.string.cannot_use_this_function, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            AutoFindMyPosition();
        }
    }

    /**
     * Reads the extras, then does all view and map wiring inside the getMapAsync callback, so
     * every handler that touches mMap is set up only once it is non-null. The extras must exist
     * and carry "point_mode", or mode.equals throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_address_map);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        Bundle bundle = this.getIntent().getExtras();
        mode = bundle.getString("point_mode");
        // In the end-point modes, the first camera-idle event must not overwrite the address
        // placed by startMoveCamera, so the lock starts set.
        if (mode.equals("settingViewEndMap") || mode.equals("postViewEndMap")) lock = true;
        // Must not be null: startMoveCamera calls length() on it.
        storedAddress = bundle.getString("address");
        oversea = bundle.getBoolean("Oversea");
        startLat = bundle.getDouble("startLat", 0.0);
        startLng = bundle.getDouble("startLng", 0.0);
        isUsePosition = bundle.getBoolean("isUsePosition");


        // Any failure reading the stored language falls back to "zh", so lookups then fill the
        // visible box with zh-TW results.
        try
        {
            language = DataManager.getInstance().getSP().getLanguage();
        } catch (Exception e)
        {
            language = "zh";
        }

        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync((GoogleMap googleMap) ->
        {
            mMap = googleMap;

            /*===取消Map各類原生按鈕===*/
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(true);

            // Fixed initial view at zoom 15; startMoveCamera below may replace it.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0329694, 121.56541770000001), 15f));
            // Runs before startMoveCamera, which uses nowPosition as its last fallback.
            AutoFindMyPosition();
            addMarker();

            /*=====ACT Input=====*/
            act_address = findViewById(R.id.act_address);
            act_address.setThreshold(1); //typing 1 char triggers the search
            /*===清除鈕圖片===*/
            act_address.imgCloseButton = getResources().getDrawable(R.drawable.dailog_cancel);
            /*===自動完成的Adapter===*/
            adapter = new ArrayAdapter<>(this, R.layout.list_item, R.id.tv_address);
            act_address.setAdapter(adapter);
            /*===按下鍵盤完成鈕===*/
            act_address.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) ->
            {
                // Done on the keyboard only hides it; searching happens through the suggestion
                // list.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideKeyboard();
                    return true;
                }
                return false;
            });
            /*===自動完成搜尋點擊===*/
            act_address.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
            {
                // The chosen suggestion has been placed in the box, so geocoding the box text
                // moves the camera to that place.
                doGeocoding();
            });

            img_location = findViewById(R.id.img_location);
            img_set = findViewById(R.id.img_set);
            /**************************************************************************************/
            startMoveCamera();
            SetAutoCompletePlace();
            setSettingButton();
            setMyLocationButtonEvent();
            // The map's own location layer is enabled only when the permission check passes.
            if (Method.hasLocationPermission(this, img_location))
                mMap.setMyLocationEnabled(true);
            //*****Map CameraEvent*****//
            mMap.setOnCameraMoveStartedListener((int reason) ->
            {
                // Any camera movement, by gesture or by code, hides confirm until a new address is
                // resolved.
                if (img_set != null)
                    img_set.setVisibility(View.GONE);
            });
            mMap.setOnCameraIdleListener(
                    () ->
                    {
                        // On rest, the centre is reverse geocoded unless a programmatic move set
                        // the lock. The lock is then cleared, so later pans by the user geocode
                        // normally.
                        if (!lock)
                            getLocationFromMap();
                        lock = false;
                    });
        });
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_MODERATE or a higher level, this asks the VM to run garbage collection.
        if (level >= TRIM_MEMORY_MODERATE)
            System.gc();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        finish();
    }

    private void SetAutoCompletePlace()
    {
        // Debounces typing: each change cancels the pending search and schedules a new one 300 ms
        // later, so only the text at rest is searched. Example: three letters typed 100 ms apart
        // give one search, 300 ms after the third.
        act_address.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Editing invalidates the current address, so confirm is hidden before the text
                // changes.
                img_set.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable) //Fired after the text has changed.
            {
                handler.removeCallbacks(workRunnable);
                workRunnable = () ->
                {
                    // Runs on the main thread after the delay. clrButtonHandler and justCleared
                    // belong to the custom text view.
                    act_address.clrButtonHandler();
                    if (act_address.justCleared)
                        act_address.justCleared = false;
                    // Old suggestions are dropped before the new request, so stale entries are not
                    // offered while it runs.
                    adapter.clear();
                    // editable is the live text, so the search uses the text as it is when the
                    // runnable runs, not when it was scheduled.
                    doAutoComplete(editable.toString());
                };
                handler.postDelayed(workRunnable, 300 /*delay*/);
            }
        });
    }

    /**
     * Forward geocodes the box text. A zh-TW web task runs, plus an English one when the language
     * contains "en", and the zh-TW result moves the camera. Only if building or starting those
     * requests throws does it fall back to the device Geocoder, synchronously.
     */
    private void doGeocoding()
    {
        String strSearchAddr = act_address.getText().toString();
        //隱藏確定鈕
        img_set.setVisibility(View.GONE);
        // Empty text shows a prompt to enter a location instead of searching.
        if (strSearchAddr.length() > 0)
        {
            try
            {
                // URL encoding keeps spaces and symbols in the address from breaking the query
                // string.
                String stringFormatGeocode = MessageFormat.format(Geocode, URLEncoder.encode(strSearchAddr, "UTF-8"), "zh-TW");
                new Geocoding().execute(stringFormatGeocode);

                if (language.contains("en"))
                {
                    String stringFormatGeocodeEn = MessageFormat.format(Geocode, URLEncoder.encode(strSearchAddr, "UTF-8"), "en");
                    new GeocodingEn().execute(stringFormatGeocodeEn);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    // Fallback lookup on the main thread, with the locale chosen from the stored
                    // language.
                    geocoder = new Geocoder(this, DataManager.getInstance().getSP().getLanguage().contains("zh") ? Locale.TAIWAN : Locale.ENGLISH);
                    geocodeAddress = geocoder.getFromLocationName(strSearchAddr, 1);
                    // No result, or a first address line containing "Unnamed", counts as no result
                    // and clears the box.
                    if (geocodeAddress == null || geocodeAddress.size() <= 0 || geocodeAddress.get(0).getAddressLine(0).contains("Unnamed"))
                    {
                        Toast.makeText(this, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                        act_address.setText("");
                        return;
                    }
                    // Confirm is shown at once because the box already holds the searched text.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(geocodeAddress.get(0).getLatitude(), geocodeAddress.get(0).getLongitude()), 17));
                    img_set.setVisibility(View.VISIBLE);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(this, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                    act_address.setText("");
                }
            }
        } else
            Toast.makeText(this, getString(R.string.location_enter), Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests place suggestions biased toward nowPosition, or toward the fixed default point when
     * there is no fix yet. The callback installs a fresh adapter holding the returned list.
     */
    private void doAutoComplete(String keyword)
    {
        LatLng latLng = nowPosition;
        if (latLng == null)
            latLng = new LatLng(25.0329694, 121.56541770000001);
        Places.autoComplete(keyword, latLng, list ->
        {
            adapter = new ArrayAdapter<>(this, R.layout.list_item, R.id.tv_address, list);
            act_address.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        });

    }

    /*****************************************Reverse GeoCoding*****************************************/
    private void getLocationFromMap()
    {
        // Reverse geocodes the camera centre, after first clearing the box and hiding confirm. The
        // device Geocoder is tried first; an empty list or any exception hands over to the web
        // service via doReGeocoding(false).
        act_address.setText("");
        img_set.setVisibility(View.GONE);

        try
        {
            geocoder = new Geocoder(this, Locale.TAIWAN);
            if (language.contains("en")) geocoderEn = new Geocoder(this, Locale.ENGLISH);
            // A language containing "zh" uses the Taiwan-locale geocoder; any other uses
            // geocoderEn.
            List<Address> mapGeocodeAddress = (language.contains("zh")) ? geocoder.getFromLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, 1) : geocoderEn.getFromLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, 1);
            geocodeAddress = mapGeocodeAddress;
            if (geocodeAddress != null && geocodeAddress.size() > 0)
            {
                // An address from the device geocoder has no place ID, so any earlier one is
                // dropped.
                placeID = null;
                act_address.setText(geocodeAddress.get(0).getAddressLine(0));
                // In English mode, a second Taiwan-locale lookup of the same point fills
                // addressMinor.
                if (language.contains("en")) addressMinor = geocoder.getFromLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, 1).get(0).getAddressLine(0);
                img_set.setVisibility(View.VISIBLE);
            } else
                doReGeocoding(false);
        } catch (Exception ex)
        {
            doReGeocoding(false);
        }
    }

    /**
     * Builds the reverse URL from the start extras when start is true, otherwise from the camera
     * centre. It runs the zh-TW task, plus an English task in English mode. Example: centre 25.03,
     * 121.56 becomes latlng=25.03%2C121.56, because the comma is URL encoded.
     */
    private void doReGeocoding(boolean start)
    {
        try
        {
            String stringFormatReGeocode = MessageFormat.format(reGeocode,
                    URLEncoder.encode(
                            (start ? startLat : mMap.getCameraPosition().target.latitude)
                                    + "," +
                                    (start ? startLng : mMap.getCameraPosition().target.longitude), "UTF-8"), "zh-TW");
            // A new task is created on each call, because an AsyncTask instance can be executed
            // only once.
            reGeocoding = new ReGeocoding();
            reGeocoding.execute(stringFormatReGeocode);
            if (language.contains("en"))
            {
                String stringFormatReGeocodeEn = MessageFormat.format(reGeocode,
                        URLEncoder.encode(
                                (start ? startLat : mMap.getCameraPosition().target.latitude)
                                        + "," +
                                        (start ? startLng : mMap.getCameraPosition().target.longitude), "UTF-8"), "en");
                reGeocodingEn = new ReGeocodingEn();
                reGeocodingEn.execute(stringFormatReGeocodeEn);
            }
        } catch (Exception e)
        {
            // A failure while building the URL or starting a task is dropped without any message.
            return;
        }
    }

    /*****************************************MyPosition*****************************************/
    private void AutoFindMyPosition()
    {
        // Returns early, leaving nowPosition as it was, when the network provider is off.
        // Otherwise it prefers DataManager's cached location. Failing that, it takes the
        // provider's last known fix if fine location is granted, or else requests permission, and
        // the permission reply calls this method again.
        if (!initLocationProvider()) return;
        Location location = DataManager.getInstance().getLocation();
        if (location == null)
        {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            if (!Method.hasPermissions(this, permissions))
                ActivityCompat.requestPermissions(this, permissions, Reference.Request_PERMISSION);
            else
                location = locationMgr.getLastKnownLocation(provider);
        }
        if (location != null)
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // myPosition keeps its previous value when no new location is found, so nowPosition may be
        // an older fix rather than null.
        nowPosition = myPosition;
        if (nowPosition == null)
            Toast.makeText(this, getString(R.string.unable_get_position), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the network provider is accepted; with GPS alone this returns false.
     */
    private boolean initLocationProvider()
    {
        locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            provider = LocationManager.NETWORK_PROVIDER;
            return true;
        }
        return false;
    }

    private void setMyLocationButtonEvent()
    {
        img_location.setOnClickListener((View v) ->
        {
            // The location dialog appears only when both GPS and network are off. With only GPS
            // on, AutoFindMyPosition returns early, and the camera moves only if an earlier
            // nowPosition exists.
            if (!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                DialogManager.getInstance().askLocation(this);
            } else
            {
                AutoFindMyPosition();
                if (nowPosition != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nowPosition, 20));
            }
        });
    }

    /*****************************************Settings*****************************************/

    private void addMarker()
    {
        // The fixed centre pointer shows the A icon for start modes and the B icon for end modes.
        // Any other mode keeps the layout's default image.
        ImageView img_pointer = findViewById(R.id.img_pointer);
        if (mode.equals("settingViewStartMap") || mode.equals("postViewStartMap") || mode.equals("startMap"))
            img_pointer.setImageResource(R.drawable.ic_set_location_a);
        else if (mode.equals("settingViewEndMap") || mode.equals("postViewEndMap") || mode.equals("endMap"))
            img_pointer.setImageResource(R.drawable.ic_set_location_b);
    }

    /**
     * Chooses the first view in this order. A stored address is geocoded, or, when isUsePosition
     * is set, the start coordinates are used and reverse geocoded. Otherwise non-zero start
     * coordinates are shown at zoom 15, and failing that the device position at zoom 15.
     */
    private void startMoveCamera()
    {
        if (storedAddress.length() > 0)
        {
            act_address.setText(storedAddress);
            try
            {
                if (!isUsePosition)
                {
                    String stringFormatGeocode = MessageFormat.format(Geocode, URLEncoder.encode(storedAddress, "UTF-8"), "zh-TW");
                    Geocoding geocoding = new Geocoding();
                    geocoding.execute(stringFormatGeocode);
                    if (language.contains("en"))
                    {
                        String stringFormatGeocodeEn = MessageFormat.format(Geocode, URLEncoder.encode(storedAddress, "UTF-8"), "en");
                        GeocodingEn geocodingEn = new GeocodingEn();
                        geocodingEn.execute(stringFormatGeocodeEn);
                    }
                } else
                {
                    // Cleared so the coordinate shortcut applies only to this first placement.
                    isUsePosition = false;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(startLat, startLng), 17));
                    // Reverse geocodes the start extras themselves rather than reading them back
                    // from the camera.
                    doReGeocoding(true);
                }
            } catch (Exception ex)
            {
                return;
            }
        } else if (startLat != 0.0 && startLng != 0.0)
        {
            // Reached only when both start coordinates are non-zero; a zero in either counts as
            // not provided.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(startLat, startLng), 15));
        } else if (nowPosition != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nowPosition, 15));
    }

    /**
     * Confirm returns a result only when the box is non-empty and the camera centre passes the
     * area check.
     */
    private void setSettingButton()
    {
        /*===Set/Confirm===*/
        img_set.setOnClickListener((View view) ->
        {
            if(act_address.length()<1) return;
            // The confirm button accepts the camera centre only inside one of the four
            // latitude/longitude boxes, unless the caller passed "Oversea" as true. Every bound is
            // strict, so a point exactly on an edge is rejected.
            if ((mMap.getCameraPosition().target.latitude < 25.3 && mMap.getCameraPosition().target.latitude > 21.8 &&
                    mMap.getCameraPosition().target.longitude < 122.1 && mMap.getCameraPosition().target.longitude > 120) ||//台灣
                    (mMap.getCameraPosition().target.latitude < 24.53 && mMap.getCameraPosition().target.latitude > 24.38 &&
                            mMap.getCameraPosition().target.longitude < 118.48 && mMap.getCameraPosition().target.longitude > 118.21) ||//金門
                    (mMap.getCameraPosition().target.latitude < 26.3838 && mMap.getCameraPosition().target.latitude > 25.9378 &&
                            mMap.getCameraPosition().target.longitude < 120.5115 && mMap.getCameraPosition().target.longitude > 119.9087) ||//馬祖
                    (mMap.getCameraPosition().target.latitude < 23.7983 && mMap.getCameraPosition().target.latitude > 23.186 &&
                            mMap.getCameraPosition().target.longitude < 119.727 && mMap.getCameraPosition().target.longitude > 119.3143) ||//澎湖縣
                    oversea) //允許海外
            {
                hideKeyboard();
                // Returns the visible text as "address", along with addressMinor, the mode, and
                // the camera centre as "lat"/"lon". placeID is added only when set.
                Bundle bundle = new Bundle();
                bundle.putString("address", act_address.getText().toString());
                bundle.putString("addressMinor", addressMinor);
                bundle.putString("point_mode", mode);

                if (placeID != null) bundle.putString("placeID", placeID);

                bundle.putDouble("lat", mMap.getCameraPosition().target.latitude);
                bundle.putDouble("lon", mMap.getCameraPosition().target.longitude);

                // cpRoomID is passed through unchanged when the caller supplied it.
                if (getIntent().getExtras().getString("cpRoomID") != null)
                    bundle.putString("cpRoomID", getIntent().getExtras().getString("cpRoomID"));

                Intent returnIntent = new Intent();
                returnIntent.putExtras(bundle);
                // Result code 300 rather than RESULT_OK, so the caller has to match this value.
                GetAddressMapActivity.this.setResult(300, returnIntent);
                finish();
            } else
                Toast.makeText(GetAddressMapActivity.this, getString(R.string.select_tw_area), Toast.LENGTH_SHORT).show();
        });
    }

    /*****************************************ReverseGeocoding.class*****************************************/
    private class ReGeocodingEn extends AsyncTask<String, Integer, String>
    {
        /**
         * English reverse geocode. It returns the first result's formatted_address, or null on any
         * network or JSON failure, including an empty results array.
         */
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String json = HttpMethod.httpGet(params[0]);
                JSONObject jsonAll = new JSONObject(json);
                JSONArray resultsJSON = jsonAll.getJSONArray("results");
                return resultsJSON.getJSONObject(0).getString("formatted_address");
            } catch (Exception e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only a non-empty result replaces the box and shows confirm; a failure leaves the box
            // as it was.
            if (result != null && result.length() > 0)
            {
                act_address.setText(result);
                img_set.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ReGeocoding extends AsyncTask<String, Integer, String>
    {
        /**
         * zh-TW reverse geocode. It stores the first result's place_id in the shared placeID from
         * the background thread, then returns that result's formatted_address. Any failure gives
         * null.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String result;
            try
            {
                String json = HttpMethod.httpGet(params[0]);
                JSONObject jsonAll = new JSONObject(json);
                JSONArray resultsJSON = jsonAll.getJSONArray("results");
                placeID = resultsJSON.getJSONObject(0).getString("place_id");
                result = resultsJSON.getJSONObject(0).getString("formatted_address");
                Method.logE("address", result);
                return result;
            } catch (Exception e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null && result.length() > 0)
            {
                // In Chinese mode the result becomes the visible address. Otherwise it is kept as
                // addressMinor, while ReGeocodingEn fills the box.
                if (language.contains("zh"))
                    act_address.setText(result);
                else
                    addressMinor = result;
                img_set.setVisibility(View.VISIBLE);
            } else
            {
                // On failure, in either language, the box is cleared and confirm is hidden.
                act_address.setText("");
                img_set.setVisibility(View.GONE);
            }
        }
    }

    /*****************************************GeoCoding.class*****************************************/
    private class Geocoding extends AsyncTask<String, Integer, Point>
    {
        /**
         * zh-TW forward geocode. Only a response with status "OK" yields a Point built from the
         * first result's formatted_address and location, and its place_id is stored in placeID. A
         * null response, any other status or a parse error gives null.
         */
        @Override
        protected Point doInBackground(String... params)
        {
            try
            {
                String json = HttpMethod.httpGet(params[0]);
                if (json != null)
                {
                    JSONObject jsonAll = new JSONObject(json);
                    if (jsonAll.getString("status").equals("OK"))
                    {
                        JSONArray resultsJSON = jsonAll.getJSONArray("results");
                        Point point = new Point();
                        point.address = resultsJSON.getJSONObject(0).getString("formatted_address");
                        // Coordinates are read with getString and then parsed; org.json returns
                        // numeric values as their string form.
                        point.lat = Double.parseDouble(resultsJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat"));
                        point.lng = Double.parseDouble(resultsJSON.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng"));

                        placeID = resultsJSON.getJSONObject(0).getString("place_id");

                        return point;
                    }
                }
            } catch (Exception e)
            {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Point point)
        {
            if (point != null)
            {
                hideKeyboard();
                // Set before moving the camera, so the idle event that follows does not reverse
                // geocode over this result.
                lock = true;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.lat, point.lng), 17));
                // In Chinese mode the text and confirm come from here. Otherwise GeocodingEn fills
                // the box and this result becomes addressMinor.
                if (language.contains("zh"))
                {
                    act_address.setText(point.address);
                    img_set.setVisibility(View.VISIBLE);
                } else
                    addressMinor = point.address;

            } else
            {
                // A failed search shows a toast and clears the box.
                Toast.makeText(GetAddressMapActivity.this, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
                act_address.setText("");
            }
        }
    }

    private class GeocodingEn extends AsyncTask<String, Integer, String>
    {
        /**
         * English forward geocode. It returns the first result's formatted_address only for status
         * "OK", otherwise null. It never moves the camera; that is left to Geocoding.
         */
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String json = HttpMethod.httpGet(params[0]);
                if (json != null)
                {
                    JSONObject jsonAll = new JSONObject(json);
                    if (jsonAll.getString("status").equals("OK"))
                    {
                        JSONArray resultsJSON = jsonAll.getJSONArray("results");
                        return resultsJSON.getJSONObject(0).getString("formatted_address");
                    }
                }
            } catch (Exception e)
            {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Success fills the box and shows confirm. Failure is silent here, because Geocoding
            // reports the no-result case.
            if (result != null && result.length() > 0)
            {
                act_address.setText(result);
                img_set.setVisibility(View.VISIBLE);
            }
        }
    }
}

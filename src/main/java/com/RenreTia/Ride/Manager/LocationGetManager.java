/*
 * Runs two separate location jobs. A timer repeatedly asks DataManager for other users' locations
 * by ID, and fused-provider updates pass the device's own position to a listener. Each start
 * method stops its earlier run first, so at most one timer and one update callback are active.
 */
package com.RenreTia.Ride.Manager;

import android.app.Activity;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Looper;

import com.RenreTia.Ride.DataType.LocationGet.LocationGetReq;
import com.RenreTia.Ride.Tools.Method;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

public class LocationGetManager {

    private static LocationGetManager instance;

    private CountDownTimer timer;
    private FusedLocationProviderClient client;
    private LocationCallback locationCallback;

    public static LocationGetManager getInstance() {
        if (instance == null) {
            instance = new LocationGetManager();
        }
        return instance;
    }

    /**
     * Ticks every 10000 ms for 3600000 ms, which gives about 360 requests. onFinish does nothing,
     * so polling simply ends after an hour unless it is started again.
     */
    public void startLocationGet(final String[] targetID){
        stopLocationGet();
        // 每 10 秒查詢一次，持續 1 小時
        timer = new CountDownTimer(3600000L, 10000L) {
            @Override
            public void onTick(long l) {
                doLocationGet(targetID);
            }

            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }

    public void stopLocationGet(){
        // Clearing the field makes repeated calls harmless.
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The ID array is passed on as it is; the response arrives through DataManager, not here.
     */
    private void doLocationGet(String[] targetID){
        LocationGetReq req = new LocationGetReq();
        req.targetID = targetID;
        DataManager.getInstance().updateLocationGetData(req);
    }

    public void startMyLocationGet(Activity context, OnLocationObtain listener){

        LocationRequest mLocationRequest = new LocationRequest();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested about every 5 seconds but accepted as often as every second when
        // available.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // The previous callback must be removed before the fields are overwritten, because
        // otherwise it stays registered with no reference left to remove it.
        stopMyLocationGet();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                listener.onGet(location);
                Method.logE("MyLocation","Lat:"+location.getLatitude()+", Lng:"+location.getLongitude());
            }
        };

        client = LocationServices.getFusedLocationProviderClient(context);

        // Results are delivered on the calling thread's looper, so this must be called from a
        // thread that has one, such as the main thread.
        client.requestLocationUpdates(
                mLocationRequest, locationCallback,
                Looper.myLooper());
    }

    public void stopMyLocationGet(){
        // Does nothing when no updates are running, and clearing both fields makes a second call a
        // no-op as well.
        if(client==null || locationCallback == null)
            return;
        client.removeLocationUpdates(locationCallback);
        client = null;
        locationCallback = null;
    }


    /**
     * Receives the most recent location from each update batch.
     */
    public interface OnLocationObtain{
        public void onGet(Location location);
    }
}

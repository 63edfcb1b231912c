/*
 * A WorkManager task that reads the fused location provider's last known location and publishes it
 * through DataManager, first storing it with setLocation and then notifying observers. When there
 * is no last location, it asks the client to flush batched locations instead. The listener runs
 * asynchronously, so doWork returns success before any location arrives.
 */
package com.RenreTia.Ride.Service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Tools.Method;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class LocationWorker extends Worker {
    private Context context;
    private FusedLocationProviderClient client;
    public LocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        client = LocationServices.getFusedLocationProviderClient(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Method.logE("LocationWorker", "doWork");
        // The client is created again if it is missing, so getLastLocation always has a client to
        // call.
        if (client == null) {
            client = LocationServices.getFusedLocationProviderClient(context);
        }
        client.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                Method.logE("getLastLocation", location.getLatitude() + "," + location.getLongitude());
                DataManager.getInstance().setLocation(location);
                DataManager.getInstance().notifyChanged(location);
            }
            else {
                client.flushLocations();
            }
        });
        return Result.success();
    }
}

// Stand-in for the fused location provider's FusedLocationProviderClient (play-services-location),
// which needs Google Play services: answers from Android's LocationManager, with real Tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(DeviceLocation.last(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A null looper means the main looper here, while the SDK then uses the calling thread's
        // looper; the returned task is already complete.
        DeviceLocation.subscribe(context, callback, request, looper,
                location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location))));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        DeviceLocation.remove(context, callback);
        return Tasks.forResult(null);
    }

    /** Fixes go straight to the listeners here, so there is no batch to flush. */
    public Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }
}

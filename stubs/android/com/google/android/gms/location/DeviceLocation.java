// Part of the stand-in for the fused location provider (play-services-location), which needs Google
// Play services: answers from Android's LocationManager (GPS and network providers), which tests
// feed through Robolectric's shadow.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

final class DeviceLocation {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** The Android listener registered for each fused listener or callback. */
    private static final Map<Object, android.location.LocationListener> subscriptions = new HashMap<>();

    private DeviceLocation() {
    }

    interface Receiver {
        void onLocation(Location location);
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix known to the GPS or network provider, or null. */
    static Location last(Context context) {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager(context).getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return best;
    }

    static boolean enabled(Context context, boolean needGps) {
        LocationManager manager = manager(context);
        try {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
            return !needGps && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Sends the last known fix (if any) and then every new fix of the providers to the receiver on
     * the given looper, until remove is called with the same key.
     */
    static void subscribe(Context context, Object key, LocationRequest request, Looper looper, Receiver receiver) {
        remove(context, key);
        Looper target = looper != null ? looper : Looper.getMainLooper();
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                receiver.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (subscriptions) {
            subscriptions.put(key, listener);
        }
        for (String provider : PROVIDERS) {
            try {
                // Uses the request's interval with a minimum distance of 0, and ignores its
                // priority and fastest interval, which the fused provider honours.
                manager(context).requestLocationUpdates(provider, request.getInterval(), 0, listener, target);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        Location last = last(context);
        if (last != null) new Handler(target).post(() -> {
            synchronized (subscriptions) {
                if (subscriptions.get(key) != listener) return;
            }
            receiver.onLocation(last);
        });
    }

    static void remove(Context context, Object key) {
        android.location.LocationListener listener;
        synchronized (subscriptions) {
            listener = subscriptions.remove(key);
        }
        if (listener != null) manager(context).removeUpdates(listener);
    }
}

// Stand-in for the fused location provider's LocationCallback (play-services-location), which needs
// Google Play services: receives the fixes asked for through FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * There is no onLocationAvailability here, unlike the SDK.
     */
    public void onLocationResult(LocationResult result) {
    }
}

// Stand-in for the fused location provider's FusedLocationProviderApi (play-services-location),
// which needs Google Play services: the GoogleApiClient-style entry, answering from Android's
// LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return DeviceLocation.last(client.getContext());
    }

    /**
     * Returns nothing, unlike the SDK's method, which returns a PendingResult of Status.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        DeviceLocation.subscribe(client.getContext(), listener, request, client.getLooper(), listener::onLocationChanged);
    }
}

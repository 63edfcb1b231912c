// Stand-in for the Google Maps SDK's VisibleRegion (play-services-maps), which needs Google Play
// services: the box the camera shows, read by android-maps-utils' cluster renderer.
package com.google.android.gms.maps.model;

/**
 * Holds only the bounds, unlike the SDK's VisibleRegion, which also has nearLeft, nearRight,
 * farLeft and farRight.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

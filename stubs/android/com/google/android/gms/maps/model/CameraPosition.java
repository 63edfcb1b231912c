// Stand-in for the Google Maps SDK's CameraPosition (play-services-maps), which needs Google Play
// services: the camera's target and zoom, read by the app and android-maps-utils.
package com.google.android.gms.maps.model;

/**
 * Has no bearing or tilt, unlike the real class.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

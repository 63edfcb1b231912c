// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps), which needs Google
// Play services: makes the camera moves the app asks for (to a point, a point and zoom, a box).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, GoogleMap.clampZoom(zoom)));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Never fails before layout, because GoogleMap falls back to the screen size, whereas the
        // real update throws when the map has no size yet.
        return new CameraUpdate((current, width, height, density) -> fit(bounds, width, height, padding, density));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, mapWidth, mapHeight, density) -> fit(bounds, width, height, padding, density));
    }

    /** The camera that shows the whole box inside width x height pixels less the padding on each side. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest);
        double east = Projection.x(bounds.northeast);
        if (east < west) east += 1;
        double north = Projection.y(bounds.northeast);
        double south = Projection.y(bounds.southwest);
        double tile = Projection.worldSize(0, density);
        double zoomX = east > west ? log2(Math.max(1, width - 2 * padding) / ((east - west) * tile)) : GoogleMap.MAX_ZOOM;
        double zoomY = south > north ? log2(Math.max(1, height - 2 * padding) / ((south - north) * tile)) : GoogleMap.MAX_ZOOM;
        LatLng center = Projection.latLng((west + east) / 2 % 1, (north + south) / 2);
        return new CameraPosition(center, GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

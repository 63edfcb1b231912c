// Stand-in for the Google Maps SDK's Projection (play-services-maps), which needs Google Play
// services: converts between map and screen points for one camera (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = worldSize(camera.zoom, density);
        centerX = x(camera.target) * worldSize;
        centerY = y(camera.target) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location) * worldSize - centerX + width / 2.0),
                (int) Math.round(y(location) * worldSize - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - width / 2.0 + centerX) / worldSize, (point.y - height / 2.0 + centerY) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Width of the whole world in pixels at the given zoom. */
    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Position across the world, 0 at 180 W to 1 at 180 E. */
    static double x(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    /** Position down the world, 0 at the top of the Mercator square to 1 at its bottom. */
    static double y(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}

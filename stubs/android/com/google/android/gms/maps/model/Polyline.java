// Stand-in for the Google Maps SDK's Polyline (play-services-maps), which needs Google Play
// services: a line kept by the stand-in GoogleMap, with the state the app reads and changes.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /**
     * What a line reports back to the map that holds it.
     */
    public interface Owner {
        void onPolylineRemoved(Polyline polyline);
    }

    private final String id;
    private final Owner owner;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final List<PatternItem> pattern;
    private float zIndex;
    private boolean visible;

    public Polyline(String id, Owner owner, PolylineOptions options) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        pattern = options.getPattern();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.onPolylineRemoved(this);
    }
}

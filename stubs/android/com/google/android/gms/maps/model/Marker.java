// Stand-in for the Google Maps SDK's Marker (play-services-maps), which needs Google Play services:
// a marker kept by the stand-in GoogleMap, with the state the app and android-maps-utils read and change.
package com.google.android.gms.maps.model;

/**
 * Equality and hashing here are Object's identity, while the SDK's Marker overrides equals and
 * hashCode so that two handles to the same map marker compare equal.
 */
public final class Marker {
    /**
     * What a marker reports back to the map that holds it.
     */
    public interface Owner {
        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float zIndex;
    private float rotation;
    private boolean visible;
    private boolean flat;
    private Object tag;

    public Marker(String id, Owner owner, MarkerOptions options) {
        this.id = id;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        zIndex = options.getZIndex();
        rotation = options.getRotation();
        visible = options.isVisible();
        flat = options.isFlat();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        owner.onShowInfoWindow(this);
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }
}

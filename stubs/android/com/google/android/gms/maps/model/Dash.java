// Stand-in for the Google Maps SDK's Dash (play-services-maps), which needs Google Play services:
// a drawn stretch of a polyline pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}

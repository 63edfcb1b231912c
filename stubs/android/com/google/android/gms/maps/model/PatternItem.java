// Stand-in for the Google Maps SDK's PatternItem (play-services-maps), which needs Google Play
// services: one dash or gap of a polyline's stroke pattern, with its length in pixels.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}

// Stand-in for the Google Maps SDK's Gap (play-services-maps), which needs Google Play services:
// an empty stretch of a polyline pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}

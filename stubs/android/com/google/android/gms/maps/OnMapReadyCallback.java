// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps), which needs Google
// Play services: called by MapFragment.getMapAsync once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the fused location provider's LocationListener (play-services-location), which needs
// Google Play services: receives the fixes asked for through FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for the Google Maps SDK's UiSettings (play-services-maps), which needs Google Play
// services: keeps the map's control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gesturesEnabled = true;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    /**
     * One switch stands for every gesture here, where the real settings keep rotate, scroll, tilt
     * and zoom apart.
     */
    public boolean isRotateGesturesEnabled() {
        return gesturesEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    boolean isGesturesEnabled() {
        return gesturesEnabled;
    }
}

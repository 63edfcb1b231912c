// Stand-in for the settings client's LocationSettingsResponse (play-services-location), which needs
// Google Play services: the answer when the device settings allow the requests.
package com.google.android.gms.location;

/**
 * Carries no settings states; the real response offers getLocationSettingsStates.
 */
public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}

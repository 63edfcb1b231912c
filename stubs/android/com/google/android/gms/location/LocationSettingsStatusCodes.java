// Stand-in for the settings client's LocationSettingsStatusCodes (play-services-location), which
// needs Google Play services: the status codes of a failed settings check (RESOLUTION_REQUIRED comes
// from the real CommonStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}

package com.RenreTia.Ride.Activity;

import androidx.multidex.MultiDexApplication;

/**
 * Extends MultiDexApplication so classes beyond the first dex file load on older Android versions.
 */
public class BNApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}

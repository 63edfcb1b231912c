package com.RenreTia.Ride.Activity;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.RenreTia.Ride.Service.LocationWorker;

import java.util.concurrent.TimeUnit;

/**
 * Extends MultiDexApplication so classes beyond the first dex file load on older Android versions.
 * Starts LocationWorker, which publishes the fused location through DataManager; WorkManager is
 * initialised by its provider, or on demand where the host starts no providers.
 */
public class BNApplication extends MultiDexApplication implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("LocationWorker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(LocationWorker.class, 15, TimeUnit.MINUTES).build());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

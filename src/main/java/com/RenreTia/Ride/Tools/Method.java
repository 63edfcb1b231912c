/*
 * Static helpers shared across the app: null-tolerant logging, permission checks and requests
 * under one request code, a location-permission gate that also prompts the user, and a
 * point-to-point distance in metres through Location.distanceBetween.
 */
package com.RenreTia.Ride.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.RenreTia.Ride.R;
import com.google.android.material.snackbar.Snackbar;

public class Method {
    /**
     * Request code of every permission request made here; the screens' onRequestPermissionsResult
     * handlers check for it.
     */
    private static final int PERMISSION_REQUEST_CODE = 1101;

    public static void logE(String tag, String msg) {
        // Android's Log does not accept a null message, so null is logged as the text "null".
        Log.e(tag, msg == null ? "null" : msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }

    /**
     * True when every permission in the list is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or list gives false; an empty list skips the loop and gives true.
        if (context == null || permissions == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermission(Activity activity, String... permissions) {
        // Results come back to the activity's onRequestPermissionsResult with this code.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * True when fine location is granted. Otherwise asks for it (code 1101), shows a hint on the
     * given view and returns false, so the caller drops the action.
     */
    public static boolean hasLocationPermission(Activity activity, View view) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (hasPermissions(activity, permissions)) return true;
        // The request is asynchronous, so false is returned at once even if the user grants the
        // permission right after.
        requestPermission(activity, permissions);
        try {
            Snackbar.make(view, R.string.open_location_permission, Snackbar.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            // no view, or one not in a window: a toast says the same
            Toast.makeText(activity, R.string.open_location_permission, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Distance in metres between two points.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // results[0] receives the distance in metres; a longer array would also get bearings, so
        // one slot is enough. Two equal points give 0.
        return results[0];
    }
}

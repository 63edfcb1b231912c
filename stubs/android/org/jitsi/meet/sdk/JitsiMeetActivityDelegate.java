// Stand-in for the Jitsi Meet SDK's JitsiMeetActivityDelegate (org.jitsi.meet.sdk), which is not
// served: the host activity's events for the call; back leaves the conference, the rest has nothing
// to do without the SDK's engine.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class JitsiMeetActivityDelegate {
    private JitsiMeetActivityDelegate() {
    }

    public static void onBackPressed() {
        for (JitsiMeetView view : new ArrayList<>(JitsiMeetView.joined)) {
            view.leave();
        }
    }

    /**
     * These host hooks are empty here; the SDK's delegate passes them on to its React Native
     * instance.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onHostResume(Activity activity) {
    }

    public static void onHostPause(Activity activity) {
    }

    public static void onHostDestroy(Activity activity) {
    }
}

// Stand-in for React Native's PermissionListener (com.facebook.react, pulled in by the Jitsi Meet
// SDK), which is not served: the answer to a permission request made for the call screen.
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

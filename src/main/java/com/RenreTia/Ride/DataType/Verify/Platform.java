/*
 * Platform description: a device string, an fcmDeviceID string and an int type.
 */
package com.RenreTia.Ride.DataType.Verify;

public class Platform {
    public String device;
    public String fcmDeviceID;
    public int type;
}

/*
 * Request carrying a Firebase Cloud Messaging token to update.
 */
package com.RenreTia.Ride.DataType.FCMTokenUpdate;

import com.RenreTia.Ride.DataType.BaseRequest;

public class FCMTokenUpdateReq extends BaseRequest {
    public String fcmtoken;
}

/*
 * Request carrying one notification ID and a boolean readAll flag.
 */
package com.RenreTia.Ride.DataType.UserNotifyRead;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserNotifyReadReq extends BaseRequest {
    public String notifyID;
    public boolean readAll;
}

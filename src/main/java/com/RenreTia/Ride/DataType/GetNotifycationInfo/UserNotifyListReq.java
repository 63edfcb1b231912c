/*
 * Request for a slice of notifications, using skip and limit on top of the base request fields;
 * both start at zero.
 */
package com.RenreTia.Ride.DataType.GetNotifycationInfo;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserNotifyListReq extends BaseRequest {
    public int skip;
    public int limit;
}

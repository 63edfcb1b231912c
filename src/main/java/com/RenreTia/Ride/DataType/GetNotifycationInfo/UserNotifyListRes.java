/*
 * Response that returns notification entries as an array of Result_client objects.
 */
package com.RenreTia.Ride.DataType.GetNotifycationInfo;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserNotifyListRes extends BaseRespond {
    public Result_client[] result;
}

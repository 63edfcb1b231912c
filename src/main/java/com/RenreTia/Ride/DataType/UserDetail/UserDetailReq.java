/*
 * Detail request that extends RequestWithGuest instead of BaseRequest and names one target user.
 */
package com.RenreTia.Ride.DataType.UserDetail;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class UserDetailReq extends RequestWithGuest {
    // 要查看的使用者
    public String targetID;
}

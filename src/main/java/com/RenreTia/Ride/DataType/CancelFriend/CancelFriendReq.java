/*
 * Request body for cancelling a friendship; targetID names the other user.
 */
package com.RenreTia.Ride.DataType.CancelFriend;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CancelFriendReq extends BaseRequest {

    public String targetID;

}

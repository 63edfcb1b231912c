/*
 * Request body for adding a friend; targetID names the other user.
 */
package com.RenreTia.Ride.DataType.AddFriend;

import com.RenreTia.Ride.DataType.BaseRequest;

public class AddFriendReq extends BaseRequest {

    public String targetID;

}

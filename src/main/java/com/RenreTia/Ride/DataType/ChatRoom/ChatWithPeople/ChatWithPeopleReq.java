/*
 * Request to chat with one user, named by targetID.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatWithPeopleReq extends BaseRequest {
    public String targetID;
}

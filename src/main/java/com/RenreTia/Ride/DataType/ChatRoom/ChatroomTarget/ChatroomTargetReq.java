/*
 * Request identifying a target by ID and integer type, to look up its chat room.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomTargetReq extends BaseRequest {
    public String targetID;
    public int type;
}

/*
 * Request for a room's details, giving roomID and room type.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomDetailReq extends BaseRequest {

    public int type; //0:私聊 1:群聊 2:官方
    public String roomID;
}

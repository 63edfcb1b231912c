/*
 * Request answering a chat room invitation: roomID names the room and reply gives the answer.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomInviteReplyReq extends BaseRequest {

    public String roomID;
    public boolean reply; //同意/拒絕
}

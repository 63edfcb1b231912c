/*
 * Request naming a chat room and the new title to set on it.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomTitleUpdateReq extends BaseRequest {
    public String chatRoomID;
    public String title;
}

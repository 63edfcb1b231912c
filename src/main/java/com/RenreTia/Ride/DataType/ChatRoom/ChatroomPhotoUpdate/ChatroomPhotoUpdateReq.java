/*
 * Request naming a chat room and the new photo to set on it.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomPhotoUpdateReq extends BaseRequest {
    public String chatRoomID;
    public String photo;
}

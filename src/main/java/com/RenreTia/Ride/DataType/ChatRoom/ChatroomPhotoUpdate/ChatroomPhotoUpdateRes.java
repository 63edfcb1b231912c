/*
 * Response for a chat room photo update, with no fields of its own.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomPhotoUpdate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomPhotoUpdateRes extends BaseRespond {
}

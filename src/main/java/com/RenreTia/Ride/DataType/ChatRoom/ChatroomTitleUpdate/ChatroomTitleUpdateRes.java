/*
 * Response for a chat room title update, with no fields of its own.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomTitleUpdate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomTitleUpdateRes extends BaseRespond {
}

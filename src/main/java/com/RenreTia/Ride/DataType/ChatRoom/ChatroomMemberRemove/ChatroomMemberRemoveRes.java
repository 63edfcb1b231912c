/*
 * Response to removing chat room members; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomMemberRemoveRes extends BaseRespond {
}

/*
 * Response to an invitation reply; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomInviteReplyRes extends BaseRespond {
}

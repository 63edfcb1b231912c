/*
 * Response to deleting a chat room; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatRoomDeleteRes extends BaseRespond {
}

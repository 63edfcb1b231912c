/*
 * Response to withdrawing a message; adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatRoomMessageWithdrawRes extends BaseRespond {
}

/*
 * Response for message transit, adding no fields beyond the shared response base.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomMessageTransitRes extends BaseRespond {
}

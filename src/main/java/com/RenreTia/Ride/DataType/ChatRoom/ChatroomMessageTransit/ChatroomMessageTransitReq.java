/*
 * Request carrying target room IDs and the messages to pass to them.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit;

import com.RenreTia.Ride.DataType.BaseRequest;

public class ChatroomMessageTransitReq extends BaseRequest {
    public String[] roomIDs;
    public Message[] messages;
}

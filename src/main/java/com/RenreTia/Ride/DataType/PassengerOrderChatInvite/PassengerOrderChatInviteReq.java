/*
 * Request body naming a chat room and the invited targets; the constructor gives target one null
 * slot to fill.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatInvite;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerOrderChatInviteReq extends BaseRequest{
    public String chatRoomID;
    public Target[] target;

    public PassengerOrderChatInviteReq() {
        target = new Target[1];
    }
}

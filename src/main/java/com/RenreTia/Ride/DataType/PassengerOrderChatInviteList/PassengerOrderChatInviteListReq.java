/*
 * Request body carrying a single chat room ID beside BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatInviteList;

import com.RenreTia.Ride.DataType.BaseRequest;

/***
 * {
 *   "chatRoomID": "one"
 * }
 */
public class PassengerOrderChatInviteListReq extends BaseRequest {
    public String chatRoomID;
}

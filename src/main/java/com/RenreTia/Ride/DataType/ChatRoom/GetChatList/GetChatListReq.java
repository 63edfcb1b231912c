/*
 * Request asking for the chat list for a given integer mode.
 */
package com.RenreTia.Ride.DataType.ChatRoom.GetChatList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class GetChatListReq extends BaseRequest {
    public int mode;
}

/*
 * Response naming an existing chat room and the message hash marking its read position.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatWithPeople;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatWithPeopleRes extends BaseRespond {
    /**
     * chatRoomID  - 既有聊天房的 chatRoomID
     * readMsgHash - 既有聊天房尚未讀錄點
     */

    public String chatRoomID;
    public String readMsgHash;
}

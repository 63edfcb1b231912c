package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Paged history request; an empty hash means the latest messages, and type picks current, older or
 * newer relative to hash.
 */
public class ChatroomMessageReq extends BaseRequest {

    /*  roomID
        hash  // 傳空為最新，有填為指定 hash
        type  // 0: 當前 1: 上 2: 下
        read  // true: 讀取後會更新最後讀取訊息
        limit // 指定筆數*/

    public String roomID;
    public String hash;
    public int type;
    public boolean read = false;
    public int limit;
    public int mode;
}

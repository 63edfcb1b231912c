package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * One request shape shared by delete, hide and message withdraw; type selects the operation, and
 * hash is used only for message withdraw.
 */
public class ChatRoomDeleteReq extends BaseRequest {
    /**
     * 上行
     * type       - 操作類別
     * roomID     - 聊天室房 ID
     * hash       - 準刪除訊息 hash
     */
    public String roomID;
    public int type;
    public String hash;
}

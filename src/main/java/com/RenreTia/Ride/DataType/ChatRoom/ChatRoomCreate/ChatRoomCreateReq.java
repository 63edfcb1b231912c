package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomCreate;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Create request; mode picks single, multi or group, and chatList holds invited user IDs.
 */
public class ChatRoomCreateReq extends BaseRequest {

    /**
     * mode       - 聊天室類型（0：單人、1：多人、2：團體）
     * chatList   - 邀請成員清單
     * chatRoomID - 應允邀請之聊天房 ID
     * title      - 跟據不同之 chatRoomID，而替換預設聊天室名稱
     * photo      - 跟據不同之 chatRoomID，而替換預設聊天室頭貼
     */

    public int mode;
    public String[] chatList;
    public String chatRoomID;
    public String title;
    public String photo;
}

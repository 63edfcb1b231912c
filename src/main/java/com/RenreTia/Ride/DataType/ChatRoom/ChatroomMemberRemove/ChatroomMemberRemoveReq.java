package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMemberRemove;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Request that removes one or more members; targetID is an array even when it holds a single
 * member.
 */
public class ChatroomMemberRemoveReq extends BaseRequest {

    /**
     * mode        - 操作類別（一次性刪除一名或多名成員）
     * chatRoomID  - 聊天群組 ID
     * targetID    - 被踢成員名單
     */

    public int mode;
    public String chatRoomID;
    public String[] targetID;
}

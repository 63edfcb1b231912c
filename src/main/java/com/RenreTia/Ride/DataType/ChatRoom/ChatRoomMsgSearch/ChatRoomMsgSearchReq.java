package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * Search request; type 12 searches one room and needs roomID, while type 13 searches all rooms.
 */
public class ChatRoomMsgSearchReq extends BaseRequest {

    /**
     * 上行
     * type     - 搜尋類別（12：指定聊天室搜尋、13：廣域搜尋）
     * keyword  - 搜尋關鍵字
     * roomID   - 聊天室房 ID（type：12 時必填）
     */

    public String keyword;
    public String roomID;
    public int type;
}

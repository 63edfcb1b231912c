/*
 * Search response. Result echoes the searched keyword alongside the matching messages.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatRoomMsgSearch;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatRoomMsgSearchRes extends BaseRespond {

    /**
     * 下行
     * result  - 回傳搜尋結果
     * .       .keyword  - 搜尋關鍵字
     * .       .messages - 搜尋結果
     */

    public static class Result {
        public String keyword;
        /**
         * Each entry uses this package's Message, which carries keyword ranges rather than full
         * chat content.
         */
        public Message[] messages;
    }

    public Result result;
}

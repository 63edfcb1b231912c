/*
 * Response echoing a sent message: room, sender ID and name, time, hash, title and content.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomMessageSendRes extends BaseRespond {

    /**
     * This nested Content shadows the package-level Content and has no default Asset, so asset
     * stays null unless filled.
     */
    public static class Content {

        public int type;
        public Asset asset;
    }
    public static class Result {

        public String roomID;
        public String sendID;
        public String name;
        public long time;
        public Content content;
        public String hash;
        public String title;
    }

    public Result results;
}

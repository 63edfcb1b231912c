/*
 * A page of one room's messages. Results holds the roomID, title, requireLocation and message
 * array.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessage;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomMessageRes extends BaseRespond {

    public static class Result {

        public String roomID;
        public String title;
        public long requireLocation;

        public Message[] message;
    }

    /**
     * mode sits at the top level, beside results rather than inside it.
     */
    public int mode;
    public Result results;

}

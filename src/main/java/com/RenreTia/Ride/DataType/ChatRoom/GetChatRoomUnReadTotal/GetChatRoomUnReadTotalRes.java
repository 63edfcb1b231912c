/*
 * Response giving unread counts, with a total and one count per room category.
 */
package com.RenreTia.Ride.DataType.ChatRoom.GetChatRoomUnReadTotal;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetChatRoomUnReadTotalRes extends BaseRespond {
    public Result result;

    /**
     * This is an inner class, not a static one, so creating an instance needs an enclosing
     * response.
     */
    public class Result {
        public int total;
        public int trip;
        public int taxi;
        public int carpoolRoom;
        public int atyRoom;
        public int user;
        public int group;
    }
}

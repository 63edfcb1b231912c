/*
 * Social search response listing matched users with chat-room, read-hash and friend-status
 * details.
 */
package com.RenreTia.Ride.DataType.SocialSearch;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialSearchRes extends BaseRespond {
    public Result[] results;

    /**
     * Static nested class, so a Result can be created without an enclosing SocialSearchRes, unlike
     * the inner Result classes in the other responses.
     */
    public static class Result {
        public String userName;
        public String userID;
        public String userPhoto;
        public String readMsgHash;
        public String chatRoomID;
        public int friendStatus;
    }
}

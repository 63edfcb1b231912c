/*
 * Response wrapping one result, which holds the room's ID and type plus the target user's ID, name
 * and photo.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget;

import com.RenreTia.Ride.DataType.BaseRespond;

public class ChatroomTargetRes extends BaseRespond {
    public Results results;

    /**
     * Static nested, so instances need no enclosing response.
     */
    public static class Results{
        public String roomID;
        public int roomType;
        public Target target;
    }

    public static class Target{
        public String userID;
        public String name;
        public String photo;
    }
}

/*
 * A user who can be invited, with a local selection flag.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail;

public class InviteMember {

    public String userID;
    public String name;
    public String photo;
    /**
     * Starts false; nothing in this type sets it.
     */
    public boolean isSelection = false;
}

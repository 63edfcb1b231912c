/*
 * A tag ID paired with a timestamp.
 */
package com.RenreTia.Ride.DataType.ChatRoom.ChatroomDetail;

public class Tag {

    public String tagID;
    public long timestamp;
}

/*
 * Tag placing a user, given by ID, name and photo, at integer point coordinates X and Y.
 */
package com.RenreTia.Ride.DataType.FriendCue;

public class Tag {
    public String userID;
    public String userName;
    public String userPhoto;
    public int pointX;
    public int pointY;
}

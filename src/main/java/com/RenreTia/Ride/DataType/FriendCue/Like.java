/*
 * Like entry giving a user's ID, name and photo.
 */
package com.RenreTia.Ride.DataType.FriendCue;

public class Like {
    public String userID;
    public String userName;
    public String userPhoto;
}

/*
 * Tag record: a user's details plus integer pointX and pointY.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class tags_client {
    public String userID;
    public String userName;
    public String userPhoto;
    public int pointX;
    public int pointY;
}

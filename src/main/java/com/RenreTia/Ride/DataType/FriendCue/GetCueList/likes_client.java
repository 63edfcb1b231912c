/*
 * Holder for one user's ID, name and photo strings.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class likes_client {
    public String userID;
    public String userName;
    public String userPhoto;
}

/*
 * Plain record for one friend entry, holding id, name, photo, a status code, a count and a
 * selection flag.
 */
package com.RenreTia.Ride.DataType.GetNonGoingCarpoolFriendList;

public class Friend {
    public String userID;
    public String userName;
    public String userPhoto;
    public int userStatus;
    public int times;
    /**
     * Starts false, like any boolean field, until something sets it.
     */
    public boolean checked;
}

/*
 * Holds three photo strings named large, small and normal.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class photo_client {
    public String large;
    public String small;
    public String normal;
}

/*
 * Location kept as two strings, a typed address and a geocoding result.
 */
package com.RenreTia.Ride.DataType.FriendCue.GetCueList;

public class location_client {
    public String typedAddress;
    public String geocodingResult;
}

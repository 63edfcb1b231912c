/*
 * Location with a name, place IDs, an address and boxed coordinates whose elements may be null.
 */
package com.RenreTia.Ride.DataType.FriendCue;

public class Location {
    public String name;
    public String[] placeID;
    public String address;
    public Double[] latlng;

}

/*
 * Holds a travel-spot lookup request; it has the restaurant request's fields except money, and
 * adds a label string.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet;

public class LineBotTravelGetReq {
    public String accountID;
    public double lat;
    public double lng;
    public String range;
    public int type[];
    public String label;
    public int count;
    public int lastIndex;
}

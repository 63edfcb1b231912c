/*
 * Request with coordinates, filters and paging fields; unlike most requests here it extends no
 * base class.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet;

public class LineBotHotelGetReq {
    public String accountID;
    public double lat;
    public double lng;
    public String label;
    public int[] type;
    public int count;
    public String range;
    public int lastIndex;
    public int mode;
}

/*
 * Holds a restaurant lookup request: account, position, range text, type codes, money, and the
 * count and lastIndex paging values.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet;

public class LineBotRestaurantGetReq {
    public String accountID;
    public double lng;
    public double lat;
    public String range;
    public int type[];
    public int money;
    public int count;
    public int lastIndex;
}

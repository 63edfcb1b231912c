/*
 * Trimmed host profile for the order list, where grade is a boxed Double and may be null.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class Host_client {
    public String id;
    public String name;
    public Double grade; //訂主綜合評分
    public String facePhoto;
    public int commentTotal;
}

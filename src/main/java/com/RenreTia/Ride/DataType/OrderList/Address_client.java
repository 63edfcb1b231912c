/*
 * Client-side location given as latitude, longitude and address text.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class Address_client {
    public double lat;
    public double lng;
    public String address; //地址
}

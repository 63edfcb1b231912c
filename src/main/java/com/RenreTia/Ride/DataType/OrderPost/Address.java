/*
 * Posted address in two text forms, with coordinates held in a latlng array.
 */
package com.RenreTia.Ride.DataType.OrderPost;

public class Address {
    public String address;
    public String address_En;
    public double[] latlng;
}

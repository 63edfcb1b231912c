/*
 * Trimmed driver profile for the order list, keeping the identity, photo and rating fields but no
 * phone, plate or car photo.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class Driver_client {
    public String id;
    public String name;
    public String facePhoto;
    public double car;
    public double service;
    public double onTime;
    public double gradeAvg;
    public int commentTotal;
}

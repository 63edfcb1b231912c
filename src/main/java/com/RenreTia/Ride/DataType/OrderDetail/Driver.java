/*
 * Serializable driver profile inside an order detail, holding identity, phone, photo links,
 * licence plate, the car, service and on-time scores, their gradeAvg and a comment count.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import java.io.Serializable;

public class Driver implements Serializable {
    public String id;
    public String name;
    public String phoneNumber;
    public String facePhoto;
    public String carPhoto;
    public String licensePlate;
    public double car;
    public double service;
    public double onTime;
    public double gradeAvg;
    public int commentTotal;
}

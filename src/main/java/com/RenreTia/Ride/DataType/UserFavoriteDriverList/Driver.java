/*
 * One driver entry with grades, comment and five-star counts, a Car, a position, a distance, a
 * status, a rank and a favorite flag.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriverList;

public class Driver {
    public double carGrade;
    public Car car;
    public int commentTotal;
    public String facePhoto;
    public double gradeAvg;
    public int gradeFiveStarCount;
    public boolean isFavorite;
    public String id;
    public String name;
    public double onTimeGrade;
    public double serviceGrade;
    public double distance;
    public Address position;
    public int status;
    public int rank;
}

/*
 * One location entry with an id, latitude and longitude doubles, a long time and a status flag.
 */
package com.RenreTia.Ride.DataType.LocationGet;

public class Result {
    public String id;
    public double lat;
    public double lng;
    public long time;
    public boolean status;
}

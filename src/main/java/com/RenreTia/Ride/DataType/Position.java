/*
 * Latitude and longitude as boxed Doubles, which may be null.
 */
package com.RenreTia.Ride.DataType;

public class Position {
    public Double lat;
    public Double lng; //經度
}

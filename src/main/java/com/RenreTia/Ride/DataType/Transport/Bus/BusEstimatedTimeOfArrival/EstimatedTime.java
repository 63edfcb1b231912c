/*
 * Pairs a city name with an estimated time in seconds.
 */
package com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival;

public class EstimatedTime {
    public String city;
    // 秒
    public int time;
}

/*
 * City bus route results that give the departure and destination stop names, each in Chinese and
 * English.
 */
package com.RenreTia.Ride.DataType.Transport.Bus.BusRouteCity;

public class BusRouteCityRes {
    public static class Result{
        public String DepartureStopNameZh;
        public String DepartureStopNameEn;
        public String DestinationStopNameZh;
        public String DestinationStopNameEn;
    }
    public Result[] results;
}

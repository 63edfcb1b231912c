/*
 * Holds an array of bus arrival estimates and does not extend BaseRespond.
 */
package com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival;

public class BusEstimatedTimeOfArrivalRes {
    public BusEstimatedTimeOfArrivalResult []result;
}

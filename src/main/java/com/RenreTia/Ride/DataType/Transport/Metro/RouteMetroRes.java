/*
 * Metro route response in which each result gives a line's arrival time, color, status and name,
 * plus whether it is the destination.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;

public class RouteMetroRes extends BaseRespond { 
    public class Result{
        public int arrivalTime;
        public String lineColor;
        public String lineID;
        public int routeStatus;
        public NameType name;
        public boolean isPurpose;//目的地車站
    }
    public Result[] results;
}

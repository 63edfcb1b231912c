/*
 * Request for metro route arrivals at one station within a region.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class RouteMetroReq extends RequestWithGuest { 
    public int region; //市區代碼
    public String stationID;     // 車站編號
}

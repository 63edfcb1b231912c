/*
 * Request for the routes at one station, identified by stationID, type and region together.
 */
package com.RenreTia.Ride.DataType.StationBusRouteInfo;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class StationBusRouteInfoReq extends RequestWithGuest {
    //站點id
    public String stationID;

    //站點類型
    public int type;

    //站點區域
    public int region;
}

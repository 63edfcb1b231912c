/*
 * Route info request for a single route ID; extends RequestWithGuest.
 */
package com.RenreTia.Ride.DataType.RouteBusInfo;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class RouteBusInfoReq extends RequestWithGuest {
    public String routeID;
}

/*
 * One route at a bus station, with its ID, name and direction as text.
 */
package com.RenreTia.Ride.DataType.StationBus;

import com.RenreTia.Ride.DataType.NameType;

public class StationBusRoute {
    /**
     * Spelled with a capital R, unlike routeID in StationBusRouteInfoRes.Route.
     */
    public String RouteID;

    public NameType name;

    public String direction;
}

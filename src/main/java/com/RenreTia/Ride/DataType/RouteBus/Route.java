/*
 * Bus route entry; a fresh Route already has a non-null NameType name.
 */
package com.RenreTia.Ride.DataType.RouteBus;

import com.RenreTia.Ride.DataType.NameType;

public class Route {

    public int region;
    public String routeID;
    public NameType name = new NameType();
    public String description;
    public String operators;
}

/*
 * Order-list route given as start and end Address_client points.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class Route_client {
    public Address_client end;
    public Address_client start;
}

/*
 * Request asking for driver hero entries, up to a limit.
 */
package com.RenreTia.Ride.DataType.DriverHeroList;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class DriverHeroListReq extends RequestWithGuest {
    public int limit;
}

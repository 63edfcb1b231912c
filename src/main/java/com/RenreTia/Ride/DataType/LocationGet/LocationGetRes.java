/*
 * Response that returns location entries as an array of this package's Result type.
 */
package com.RenreTia.Ride.DataType.LocationGet;

import com.RenreTia.Ride.DataType.BaseRespond;

public class LocationGetRes extends BaseRespond {
    public Result[] result;
}

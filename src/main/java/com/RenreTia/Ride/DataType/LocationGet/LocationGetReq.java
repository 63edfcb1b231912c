/*
 * Request that holds an array of target ids for a location lookup.
 */
package com.RenreTia.Ride.DataType.LocationGet;

import com.RenreTia.Ride.DataType.BaseRequest;

public class LocationGetReq extends BaseRequest {
    public String[] targetID;
}

/*
 * Route detail request: an array of route ID strings, which the sample shows need not be numeric.
 */
package com.RenreTia.Ride.DataType.RouteBusDetail;

import com.RenreTia.Ride.DataType.RequestWithGuest;

/**
 * {
 *     "routes": [
 *         "3275",
 *         "3274",
 *         "9297",
 *         "3989",
 *         "R9953_0"
 *     ]
 * }
 */
public class RouteBusDetailReq extends RequestWithGuest {
    public String[] routes;
}

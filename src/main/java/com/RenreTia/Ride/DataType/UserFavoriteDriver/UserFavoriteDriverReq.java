/*
 * Request that names one driver by ID, together with an int mode.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriver;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserFavoriteDriverReq extends BaseRequest {
    public String driverID;
    public int mode;
}

/*
 * Request carrying a longitude and latitude point and an order ID.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriverList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserFavoriteDriverListReq extends BaseRequest {
    public double lng;
    public double lat;
    public String orderID;
}

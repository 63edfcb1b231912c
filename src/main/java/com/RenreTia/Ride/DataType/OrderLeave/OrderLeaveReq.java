/*
 * Leave-order request that names the order by ID, on top of BaseRequest.
 */
package com.RenreTia.Ride.DataType.OrderLeave;

import com.RenreTia.Ride.DataType.BaseRequest;

public class OrderLeaveReq extends BaseRequest {
    public String orderID;
}

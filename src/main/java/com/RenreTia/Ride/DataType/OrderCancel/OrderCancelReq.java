/*
 * Request carrying the ID of the order to cancel, alongside the fields inherited from BaseRequest.
 */
package com.RenreTia.Ride.DataType.OrderCancel;

import com.RenreTia.Ride.DataType.BaseRequest;

public class OrderCancelReq extends BaseRequest {
    public String orderID;
}

/*
 * Progress-order list request with a last order ID and a limit.
 */
package com.RenreTia.Ride.DataType.PassengerProgressOrderList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerProgressOrderListReq extends BaseRequest {
    public String lastOrderID;
    public int limit;
}

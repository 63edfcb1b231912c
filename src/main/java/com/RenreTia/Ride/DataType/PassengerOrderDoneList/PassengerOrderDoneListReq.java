/*
 * Done-order list request holding the last order ID and a limit.
 */
package com.RenreTia.Ride.DataType.PassengerOrderDoneList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerOrderDoneListReq extends BaseRequest {
    public String lastOrderID;
    public int limit;
}

/*
 * Request body carrying one order ID beside BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PassengerOrderPostHistoryDelReq extends BaseRequest {
    public String orderID;
}

/*
 * Request body carrying an order ID and an integer type.
 */
package com.RenreTia.Ride.DataType.PassengerOrderGetInto;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 顧客上下車
 */
public class PassengerOrderGetIntoReq extends BaseRequest {
    public String orderID;
    public int type;

}

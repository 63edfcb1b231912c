/*
 * Cancel response carrying an order ID alongside the fields inherited from BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderCancel;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderCancelRes extends BaseRespond{
    public String orderID;
}

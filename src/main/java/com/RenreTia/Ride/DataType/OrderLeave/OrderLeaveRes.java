/*
 * Leave-order response carrying an order ID alongside the fields of BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderLeave;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderLeaveRes extends BaseRespond {
    public String orderID;
}

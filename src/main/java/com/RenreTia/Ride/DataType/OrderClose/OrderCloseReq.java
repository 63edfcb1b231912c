/*
 * Close-order request that adds an order ID to the fields inherited from RequestWithGuest.
 */
package com.RenreTia.Ride.DataType.OrderClose;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class OrderCloseReq extends RequestWithGuest {
    public String orderID;
}

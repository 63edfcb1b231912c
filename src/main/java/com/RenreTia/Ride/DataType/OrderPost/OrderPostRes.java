/*
 * Post response carrying an order ID alongside the fields of BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderPost;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderPostRes extends BaseRespond {
    public String orderID;
}

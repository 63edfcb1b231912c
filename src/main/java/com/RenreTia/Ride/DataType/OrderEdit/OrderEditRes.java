/*
 * Edit response carrying an order ID alongside the fields inherited from BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderEdit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderEditRes extends BaseRespond {
    public String orderID;
}

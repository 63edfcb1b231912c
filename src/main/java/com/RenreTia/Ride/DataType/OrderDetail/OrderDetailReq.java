/*
 * Detail request that names one order by ID, built on RequestWithGuest.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class OrderDetailReq extends RequestWithGuest {

    public String orderID;//訂單ID
}

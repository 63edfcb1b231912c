/*
 * Order-list response that wraps one Results_client payload.
 */
package com.RenreTia.Ride.DataType.OrderList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderListRes extends BaseRespond {
    public Results_client results;
}

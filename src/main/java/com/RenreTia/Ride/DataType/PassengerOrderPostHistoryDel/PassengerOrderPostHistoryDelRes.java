/*
 * Response carrying an order ID beside BaseRespond's fields.
 */
package com.RenreTia.Ride.DataType.PassengerOrderPostHistoryDel;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PassengerOrderPostHistoryDelRes extends BaseRespond {
    public String orderID;
}

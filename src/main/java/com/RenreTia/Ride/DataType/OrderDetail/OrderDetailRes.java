/*
 * Detail response whose single payload is a Results object, Serializable like the Results types it
 * holds.
 */
package com.RenreTia.Ride.DataType.OrderDetail;

import com.RenreTia.Ride.DataType.BaseRespond;

import java.io.Serializable;

public class OrderDetailRes extends BaseRespond implements Serializable {
    public Results results;
}

/*
 * Close-order response that adds no fields; all it carries comes from BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderClose;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderCloseRes extends BaseRespond {
}

/*
 * Reply to a driver's ride verification; it adds no fields of its own.
 */
package com.RenreTia.Ride.DataType.OrderUserVerify;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderUserVerifyRes extends BaseRespond {

}

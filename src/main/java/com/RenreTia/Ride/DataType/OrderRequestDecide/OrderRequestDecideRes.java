/*
 * Reply to a passenger's decision on a driver's quote, echoing the order ID.
 */
package com.RenreTia.Ride.DataType.OrderRequestDecide;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderRequestDecideRes extends BaseRespond {

	/** 訂單編號 **/
	public String orderID;
}

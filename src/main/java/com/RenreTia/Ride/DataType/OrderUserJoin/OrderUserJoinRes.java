/*
 * Reply to a passenger's shared-ride join request, returning the order ID.
 */
package com.RenreTia.Ride.DataType.OrderUserJoin;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderUserJoinRes extends BaseRespond {

	/** 訂單編號 **/
	public String orderID;

}

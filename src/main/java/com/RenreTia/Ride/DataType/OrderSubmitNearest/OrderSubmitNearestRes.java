/*
 * Reply echoing the order ID and whether the driver search is immediate.
 */
package com.RenreTia.Ride.DataType.OrderSubmitNearest;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderSubmitNearestRes extends BaseRespond {

	/**
	 * 即時搜司機
	 * */
	public boolean isImmediate;

	/** 訂單編號 **/
	public String orderID;

}

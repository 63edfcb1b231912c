/*
 * Wraps the refresh Results holding the current quote list and its counters.
 */
package com.RenreTia.Ride.DataType.OrderRequestRefresh;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderRequestRefreshRes extends BaseRespond {

	/** 回傳結果 **/
	public Results results;
}

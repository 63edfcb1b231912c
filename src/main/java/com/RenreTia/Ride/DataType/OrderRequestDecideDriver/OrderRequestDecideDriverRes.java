package com.RenreTia.Ride.DataType.OrderRequestDecideDriver;

import com.RenreTia.Ride.DataType.BaseRespond;

/**
 * Reply to a driver's accept or reject of a quote request.
 */
public class OrderRequestDecideDriverRes extends BaseRespond {

	/** 報價回應狀態 -2:訂單已失效 -1:訂單已被中斷 0:訂單等待中(還沒有回應) 1:訂單已成立 2:訂單已被其他司機承接 **/
	public int quoteResult;

	/** 訂單編號 **/
	public String orderID;

}

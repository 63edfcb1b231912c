/*
 * Passenger request acting on a trip by order ID, with an immediate-call flag.
 */
package com.RenreTia.Ride.DataType.OrderSubmitNearest;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 乘客对行程的操作
 */
public class OrderSubmitNearestReq extends BaseRequest {

	/** 行程ID **/
	public String orderID;

	public boolean isImmediate;

}

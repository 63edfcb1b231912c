/*
 * Reply to a submit, cancel or take-over request, returning the order ID.
 */
package com.RenreTia.Ride.DataType.OrderSubmit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderSubmitRes extends BaseRespond {

	/** 訂單編號 **/
	public String orderID;

}

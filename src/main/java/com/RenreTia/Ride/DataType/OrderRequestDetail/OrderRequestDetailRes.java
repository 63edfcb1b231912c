/*
 * Wraps the driver detail Results record returned for a quote detail request.
 */
package com.RenreTia.Ride.DataType.OrderRequestDetail;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderRequestDetailRes extends BaseRespond {

	/** 回傳結果 **/
	public Results results;
}

/*
 * Passenger request for one quoting driver's full profile on an order.
 */
package com.RenreTia.Ride.DataType.OrderRequestDetail;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 乘客獲取報價司機的详细資料
 */
public class OrderRequestDetailReq extends BaseRequest {

	/** 選中的車主id **/
	public String driverID;

	/** 訂單編號 **/
	public String orderID;

	/**
	 * Uncommented long; it is 0 when left unset.
	 */
	public long limit;

}

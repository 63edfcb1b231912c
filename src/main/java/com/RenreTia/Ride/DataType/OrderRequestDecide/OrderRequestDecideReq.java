package com.RenreTia.Ride.DataType.OrderRequestDecide;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 乘客同意或拒絕車主的報價請求
 */
public class OrderRequestDecideReq extends BaseRequest {

	/** 選中的車主id **/
	public String driverID;

	/** 訂單編號 **/
	public String orderID;
}

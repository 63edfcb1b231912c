package com.RenreTia.Ride.DataType.OrderRequestDriverList;

import com.RenreTia.Ride.DataType.RequestWithGuest;

/**
 * 獲取報價列表
 */
public class OrderRequestDriverListReq extends RequestWithGuest {

	/** 訂單編號 **/
	public String orderID;

	/** 緯度位置 **/
	public double lat;

	/** 經度位置 **/
	public double lng;

}

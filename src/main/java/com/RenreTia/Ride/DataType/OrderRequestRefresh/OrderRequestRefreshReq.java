package com.RenreTia.Ride.DataType.OrderRequestRefresh;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 乘客獲取報價列表的新增
 */
public class OrderRequestRefreshReq extends BaseRequest {

	/** 更新詢價經緯度 **/
	public boolean locationUpdate;

	/** 訂單編號 **/
	public String orderID;

}

package com.RenreTia.Ride.DataType.OrderSubmit;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 使用者發車要求
 */
public class OrderSubmitReq extends BaseRequest {

	/** 1:送出 2:取消 3:接手 **/
	public int type;

	/** 訂單編號 **/
	public String orderID;

}

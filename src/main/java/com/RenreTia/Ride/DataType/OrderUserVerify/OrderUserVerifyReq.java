package com.RenreTia.Ride.DataType.OrderUserVerify;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 車主對應用戶的搭車認證
 */
public class OrderUserVerifyReq extends BaseRequest {

	/** 訂單編號 **/
	public String orderID;

	/** false:拒絕 true:同意 **/
	public Boolean response;

	/** 驗證ID **/
	public String verifyID;
	
}

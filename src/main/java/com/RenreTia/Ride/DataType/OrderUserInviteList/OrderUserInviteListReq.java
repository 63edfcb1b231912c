package com.RenreTia.Ride.DataType.OrderUserInviteList;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 獲取邀請同行好友列表
 */
public class OrderUserInviteListReq extends BaseRequest {

	/** 訂單編號 **/
	public String orderID;
	
}

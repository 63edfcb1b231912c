package com.RenreTia.Ride.DataType.OrderUserInvite;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 邀请好友
 */
public class OrderUserInviteReq extends BaseRequest {

	/** 被邀請用戶的訊息 * */
	public String[] friendList;

	/** 訂單編號 **/
	public String orderID;

}

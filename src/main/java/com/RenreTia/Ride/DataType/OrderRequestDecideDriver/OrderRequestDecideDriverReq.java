package com.RenreTia.Ride.DataType.OrderRequestDecideDriver;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 車主對乘客的報價請求回覆
 */
public class OrderRequestDecideDriverReq extends BaseRequest {

	/** 類型，1：同意報價2：拒絕報價3：信件狀態 **/
	public int type;

	/** 訂單編號 **/
	public String orderID;

	/** 計程車司機UUID **/
	public String driverID;

	/** 即時類型呼叫 true:及時 false:預約 * */
	public boolean isImmediate;
}

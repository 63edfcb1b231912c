package com.RenreTia.Ride.DataType.OrderUserJoin;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 乘客合乘訂單申搭
 */
public class OrderUserJoinReq extends BaseRequest {

	/** 订单结束地点 **/
	public Address endAddress;

	/** 出行时间 **/
	public long goTime;
	
	/** 秤重訂單的申搭狀態行李重量(公斤) **/
	public int luggage;

	/** 乘客給車主的留言 **/
	public String message;

	/** 乘客申请合乘订单ID **/
	public String orderID;
	
	/** 報價 **/
	public int price;

	/** 乘客人數 **/
	public int seatNum;

	/** 订单开始地点 **/
	public Address startAddress;

	/** 上車地點備註 **/
	public String startRemark;
}

package com.RenreTia.Ride.DataType.OrderRequestRefresh;

/**
 * Quote list page with countdown time and counts of drivers by state.
 */
public class Results {

	/** 車主回復時限 **/
	public long countdownTime;

	/** 列表 **/
	public Data[] data;

	/** 訂單編號 **/
	public String orderID;

	/** 車主總數 **/
	public int total;

	/** 未拒絕的車主數 **/
	public int unResponseTotal;

	/** 已經報價的車主數 **/
	public int viewTotal;

}

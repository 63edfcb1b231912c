/*
 * Place for a shared-ride join: address text plus a coordinate array.
 */
package com.RenreTia.Ride.DataType.OrderUserJoin;

public class Address {

	/** 地址文字內容 **/
	public String address;
	
	/** 經緯度 **/
	public double[] latlng;
	
}

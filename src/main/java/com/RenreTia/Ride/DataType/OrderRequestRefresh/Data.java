/*
 * One quote refresh entry; car, driver and position start as new objects, so their fields can be
 * set without null checks.
 */
package com.RenreTia.Ride.DataType.OrderRequestRefresh;

import com.RenreTia.Ride.DataType.Position;

public class Data {

	/** 車輛資訊 **/
	public Car car = new Car();

	/** 車主資訊 **/
	public Driver driver = new Driver();

	/** 互動距離 **/
	public double distance;

	/** 訂單編號 **/
	public String orderID;

	/** 司機位置 **/
	public Position position = new Position();

	/** 報價金額 **/
	public long price;

}

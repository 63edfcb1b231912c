/*
 * Vehicle record nested in the driver detail results; the release year is held as text, not a
 * number.
 */
package com.RenreTia.Ride.DataType.OrderRequestDetail;

public class Car {

	/** 車輛品牌 **/
	public String brand;

	/** 車牌 **/
	public String licensePlate;

	/** 車輛型號 **/
	public String model;

	/**
	 * 出廠年份
	 **/
	public String releaseDate;

	/** 車輛座位數 **/
	public int seatNum;

}

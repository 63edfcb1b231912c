package com.RenreTia.Ride.DataType.OrderRequestDetail;

/**
 * Averaged rating scores for a driver, with the number of ratings.
 */
public class Grade {

	/** 車況評價 **/
	public double car;

	/** 評價次數 **/
	public int count;

	/** 平均評價 **/
	public double gradeAvg;

	/** 準時 **/
	public double onTime;

	/** 服務評價 **/
	public double service;

}

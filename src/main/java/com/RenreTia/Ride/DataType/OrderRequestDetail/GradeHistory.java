package com.RenreTia.Ride.DataType.OrderRequestDetail;

/**
 * One past rating left for a driver, with the rater's name and photo.
 */
public class GradeHistory {

	/** 車況評價 **/
	public double car;

	/**
	 * 評價說明
	 **/
	public String message;

	/** 準時評價 **/
	public double onTime;

	/** 服務評價 **/
	public double service;

	/** 評論時間 **/
	public long time;

	/**
	 * 評價人使用者ID
	 **/
	public String userID;

	/** 評價人使用者姓名 **/
	public String userName;

	/**
	 * 評價人使用者頭像
	 **/
	public String userPhoto;

}

package com.RenreTia.Ride.DataType.OrderRequestRefresh;

/**
 * Driver summary in the refresh list, with scores, rank and seat count.
 */
public class Driver {

	/** 車況評分 **/
	public double car;

	/** 司機評價次數 **/
	public int commentTotal;

	/** 司機頭像 **/
	public String facePhoto;

	/** 司機評價平均 **/
	public double gradeAvg;

	/** 司機獲評5星次數 **/
	public int gradeFiveStarCount;

	/** 司機uuid **/
	public String id;

	/** 是否為熟車的已方 **/
	public boolean isFavorite;

	/** 司機姓名 **/
	public String name;

	/** 準時評分 **/
	public double onTime;

	/** 計程車等級 **/
	public int rank;

	/** 車輛可乘載人數 **/
	public int seatNum;

	/** 司機服務評分 **/
	public double service;

	/** 司機狀態 **/
	public int status;

}

package com.RenreTia.Ride.DataType.OrderRequestDetail;

/**
 * Full profile of a quoting driver, with vehicle, ratings, quote and block state.
 */
public class Results {

	/** 封鎖狀態：-1：我封鎖對方 0:無關係 1:對方封鎖我 **/
	public int blockStatus;

	/** 車輛資料 **/
	public Car car;

	/**
	 * 車輛照片
	 **/
	public String carPhoto;

	/** 使用者自訂備註(在車主的朋友清單裡面) **/
	public String customizedRemark;

	/**
	 * 距離
	 **/
	public double distance;

	/** 司機使用者id **/
	public String driverID;

	/** 周邊加價 **/
	public String[] extra;

	/** 司機頭像 **/
	public String facePhoto;

	/** 性別：0:無 1:女 2:男 4:其他 **/
	public int gender;

	/** 司機評價資訊 **/
	public Grade grade;

	/**
	 * 評價紀錄
	 **/
	public GradeHistory[] gradeHistory;

	/** 是否是熟車的我的 **/
	public boolean isFavorite;

	/**
	 * Licence data; null when the server sends none.
	 */
	public License license;

	/** 使用者姓名 **/
	public String name;

	/**
	 * 服務次數
	 **/
	public long numOfService;

	/**
	 * 電話號碼
	 **/
	public Phone phone;

	/** 報價 **/
	public long price;

	/**
	 * 車主評語
	 **/
	public String remark;

	/**
	 * 司機技能
	 **/
	public Integer[] skill;

}

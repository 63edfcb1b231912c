/*
 * Phone number with a boxed verification flag that may be null.
 */
package com.RenreTia.Ride.DataType.OrderRequestDetail;

public class Phone {

	/** 電話號碼驗證狀態 **/
	public Boolean isVerify;

	/** 使用者電話號碼 **/
	public String number;

}

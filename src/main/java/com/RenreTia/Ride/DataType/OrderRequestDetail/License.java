/*
 * Licence verification flag and photo; the flag is a boxed Boolean, so it may be null.
 */
package com.RenreTia.Ride.DataType.OrderRequestDetail;

public class License {

	/** 證照驗證狀態 **/
	public Boolean isVerify;

	/** 證照照片 **/
	public String photo;

}

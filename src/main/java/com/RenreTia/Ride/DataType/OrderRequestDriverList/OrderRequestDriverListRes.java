/*
 * Quote list response whose results reuse the favorite-driver Driver type, with the order ID and
 * total count.
 */
package com.RenreTia.Ride.DataType.OrderRequestDriverList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.UserFavoriteDriverList.Driver;

public class OrderRequestDriverListRes extends BaseRespond {

	/** 司機列表 **/
	public Result results;

	/**
	 * Static, so it can be built without an enclosing response instance.
	 */
	public static class Result {

		/** 報價結果 **/
		public Driver[] drivers;

        public String orderID;

		/** 司機的總數 **/
		public int total;
	}

}

/*
 * Reduced car record for the quote refresh list: brand and release date only.
 */
package com.RenreTia.Ride.DataType.OrderRequestRefresh;

public class Car {

	/** 車廠品牌 **/
	public String brand;

	/** 出廠年月日 **/
	public String releaseDate;

}

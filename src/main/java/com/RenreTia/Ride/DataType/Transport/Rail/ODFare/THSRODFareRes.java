/*
 * Origin-destination fare response in which each result's Fare entries pair integer ticket, fare
 * and cabin class codes with a price.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.ODFare;

/**
 *
 * 起訖站票價
 *
 */
public class THSRODFareRes {
	public Result[] result;
	public class Result {
		public Fare[] Fares;
	}
	public class Fare {
		public int TicketType; // 0 = Adult
		public int Price;
		public int FareClass;
		public int CabinClass;
	}

}

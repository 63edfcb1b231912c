/*
 * Origin-destination fare response: each ODFare has a distance, a train type code and nested Fare
 * entries holding codes and prices.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.ODFare;

/**
 *
 * 起訖站票價
 *
 */
public class TRAODFareRes {
	public ODFare[] ODFares;
	public class ODFare {
		public float TravelDistance;
		public int TrainType;
		public Fare[] Fares;

		public class Fare {
			public int TicketType;
			public int Price;
			public int FareClass;
		}
	}

}

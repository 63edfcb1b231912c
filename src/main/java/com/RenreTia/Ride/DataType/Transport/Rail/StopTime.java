/*
 * One stop of a train: the station's identity, its stop sequence, string arrival and departure
 * times and an integer status.
 */
package com.RenreTia.Ride.DataType.Transport.Rail;

import com.RenreTia.Ride.DataType.NameType;

public class StopTime {
	public String StationID;
	public NameType StationName;
	public int StopSequence;
	public String ArrivalTime;
	public String DepartureTime;
	public int status;
}

/*
 * Shared train description holding the train number, start and end stations, train type, direction
 * and two integer flags.
 */
package com.RenreTia.Ride.DataType.Transport.Rail;

import com.RenreTia.Ride.DataType.NameType;

public class TrainInfo {
	public String TrainNo;
	public NameType StartingStationName;
	public NameType EndingStationName;
	public NameType TrainTypeName;
	public int Direction;
	public int WheelChairFlag;
	public int BreastFeedFlag;
}

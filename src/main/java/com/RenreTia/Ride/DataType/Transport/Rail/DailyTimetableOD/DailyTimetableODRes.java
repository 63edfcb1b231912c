/*
 * Daily origin-destination timetable response. Each Result pairs one train's daily info with its
 * stop times at the origin and at the destination, and adds the travel time between the two as a
 * string.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD;

import com.RenreTia.Ride.DataType.NameType;

/**
 *
 * 起訖站每日時刻表
 *
 */
public class DailyTimetableODRes {
	public Result[] result;
	public class Result {
		public RailDailyTrainInfo DailyTrainInfo;
		public RailStopTime OriginStopTime;
		public RailStopTime DestinationStopTime;
		public String TravelTime;
	}
	public class RailDailyTrainInfo {
		public String TrainNo;
		public NameType TrainTypeName;
		public String Direction;
	}
	public class RailStopTime {
		public String StationID;
		public NameType StationName;
		public String ArrivalTime;
		public String DepartureTime;
	}
}

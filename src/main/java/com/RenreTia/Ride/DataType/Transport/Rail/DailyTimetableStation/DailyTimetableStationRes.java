/*
 * Daily station timetable response as a flat list, where each Result is one train at one station
 * with its start and end stations, direction and times.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation;

import com.RenreTia.Ride.DataType.NameType;

/**
 *
 * 車站的每日時刻表
 *
 */
public class DailyTimetableStationRes {
	public Result[] result;
	public class Result {
		public String StationID;
		public NameType StationName;
		public String TrainNo;
		public NameType StartingStationName;
		public NameType EndingStationName;
		public String Direction;
		public String DepartureTime;
		public String ArrivalTime;
	}
}

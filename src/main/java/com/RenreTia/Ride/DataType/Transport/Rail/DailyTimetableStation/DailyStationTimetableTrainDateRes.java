/*
 * Per-station timetable response. Each StationTimetable holds a station name, a direction and the
 * Timetable rows of trains for that station.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableStation;

import com.RenreTia.Ride.DataType.NameType;

public class DailyStationTimetableTrainDateRes {
	public StationTimetable[] StationTimetables;
	public class StationTimetable {
		public NameType StationName;
		public int Direction;
		public Timetable[] TimeTables;

		public class Timetable {
			public String TrainNo;
			public NameType StartingStationName;
			public NameType EndingStationName;
			public NameType TrainTypeName;
			public String ArrivalTime;
			public String DepartureTime;
			public int Direction;

			/**
			 * A primitive flag next to the train data that stays false unless it is set.
			 */
			public boolean isSelect;
		}

	}

}

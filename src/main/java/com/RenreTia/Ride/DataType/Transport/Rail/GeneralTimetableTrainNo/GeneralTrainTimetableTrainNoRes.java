/*
 * General timetable response that lists each train's shared TrainInfo next to its StopTime array,
 * with no extra wrapper object.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.GeneralTimetableTrainNo;

import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;
import com.RenreTia.Ride.DataType.Transport.Rail.TrainInfo;

/**
 *
 * 各大車站的車次時刻表
 * Cut High Dimension Data
 *
 */
public class GeneralTrainTimetableTrainNoRes {
	public GeneralTrainTimetable[] TrainTimetables;
	public class GeneralTrainTimetable {
		public TrainInfo TrainInfo;
		public StopTime[] StopTimes;
	}
}

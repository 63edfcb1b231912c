/*
 * Daily timetable response for a train number, in which each static nested Result holds only that
 * train's stop times.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableTrainNo;

import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;

/**
 *
 * 列車的每日時刻表
 * Cut High Dimension Data
 *
 */
public class DailyTimetableTrainNoRes {
	public DailyTimetableTrainNoRes.Result[] results;
	public static class Result {
		public StopTime[] StopTimes;
	}
}

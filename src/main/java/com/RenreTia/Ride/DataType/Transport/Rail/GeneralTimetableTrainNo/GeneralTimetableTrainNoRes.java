/*
 * General timetable response for a train number that wraps each result's StopTime array in a
 * GeneralTimetable object.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.GeneralTimetableTrainNo;

import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;

/**
 *
 * 各大車站的車次時刻表
 * Cut High Dimension Data
 *
 */
public class GeneralTimetableTrainNoRes {
    public Result[] result;
    public class Result {
        public GeneralTimetable GeneralTimetable;
    }
    public class GeneralTimetable {
        public StopTime[] StopTimes;
    }
}

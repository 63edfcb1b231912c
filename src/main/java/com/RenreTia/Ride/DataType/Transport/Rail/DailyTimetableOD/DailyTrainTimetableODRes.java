/*
 * Daily origin-destination timetable response built from the shared TrainInfo and StopTime types,
 * giving each train its stop times and travel time.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.DailyTimetableOD;

import com.RenreTia.Ride.DataType.Transport.Rail.StopTime;
import com.RenreTia.Ride.DataType.Transport.Rail.TrainInfo;

public class DailyTrainTimetableODRes {
    public TrainTimetable[] TrainTimetables;
    public class TrainTimetable {
        public TrainInfo TrainInfo;
        public StopTime[] StopTimes;
        public String TravelTime;
    }
}

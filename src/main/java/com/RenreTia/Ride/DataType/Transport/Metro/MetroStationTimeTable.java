/*
 * Metro station timetable in which each StationTimeTable holds arrival times and train types
 * toward one destination, on one line and in one direction.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.NameType;

public class MetroStationTimeTable {
    public class SpecialDay
    {
        public String Description; 
        public String EndDate; 
        public String SaterDate; 
    }
    public class ServiceDays
    {
        /**
         * Primitive booleans, so a missing day reads false rather than null, unlike the Boolean
         * flags in MetroFirstLastTimetable.
         */
        public boolean Sunday;
        public boolean Monday;
        public boolean Tuesday;
        public boolean Wednesday;
        public boolean Thursday;
        public boolean Friday;
        public boolean Saturday;
        public String ServiceTag; 
    }
    public class Timetable
    {
        public String ArrivalTime; 
        public int TrainType;
    }
    public class StationTimeTable
    {
        public Timetable [] Timetables;
        public NameType DestinationStationName;  //終點站名稱
        public String LineID;
        public String Direction;//出入站	string	0：去程 1：返程 2：迴圈(僅有1條Direction)
    }

    public int index;
    public StationTimeTable []result;
}

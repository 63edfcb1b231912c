/*
 * First-train times for each station and line, with per-weekday and holiday flags that describe
 * the service days.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.NameType;

public class MetroFirstLastTimetable {
    public class ServiceDay
    {
        /**
         * Boxed Boolean, so each day flag can be null as well as true or false.
         */
        public Boolean Sunday;
        public Boolean Monday;
        public Boolean Tuesday;
        public Boolean Wednesday;
        public Boolean Thursday;
        public Boolean Friday;
        public Boolean Saturday;
        public Boolean NationalHolidays; 
        public String ServiceTag;
    }
    /**
     * Each entry pairs a station and line with its first train time, destination and destination
     * flag.
     */
    public class firstLastTime
    {
        public NameType StationName;//車站名稱
        public String FirstTrainTime;// 首班車時間
        public NameType DestinationStationName;//終點站名稱
        public String StationID;//車站編號
        public String LineID;// 路線編號
        public boolean isPurpose;//目的地車站
        public long estimateTime;//到站時間
        public long headwayMins;//班車間隔時間
    }
    public firstLastTime []FirstLastTimetable;

}

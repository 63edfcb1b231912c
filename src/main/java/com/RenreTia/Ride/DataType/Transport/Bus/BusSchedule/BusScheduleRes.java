/*
 * Bus schedule response in which each result is one route direction. A result holds
 * frequency-based service windows and fixed timetables, and both are tied to regular service days
 * and special-day exceptions. Every nested class is a non-static inner class, so its instances
 * need an enclosing BusScheduleRes.
 */
package com.RenreTia.Ride.DataType.Transport.Bus.BusSchedule;

import com.RenreTia.Ride.DataType.NameType;

public class BusScheduleRes {
    public class DatePeriod{
        public String StartDate;
        public String EndDate;
    }
    public class BusStopTime{
        public String StopUID;// 路線站序代碼 
        public NameType StopName;// 	站牌名稱
        public String ArrivalTime;// 到站時間。格式:hh:mm
        public String DepartureTime;// 離站時間。格式:hh:mm
        public int StopSequence;// 路線順序
    }
    public class SpecialDay{
        public String ServiceStatus; //服務狀態 (1=行駛, 2=不行駛)
        public String Dates;  //有效日期與運行時間<例如:20150101,23:15-23:30;>
        public DatePeriod DatePeriod;   //有效日期區間
        public String Description;  //說明
    }
    /**
     * Same fields as SpecialDay, but it describes the regular service days.
     */
    public class ServiceDay{
        public String ServiceStatus; //服務狀態 (1=行駛, 2=不行駛)
        public String Dates;  //有效日期與運行時間<例如:20150101,23:15-23:30;>
        public DatePeriod DatePeriod;   //有效日期區間
        public String Description;  //說明
    }
    /**
     * Service window from StartTime to EndTime, with trains running between MinHeadwayMins and
     * MaxHeadwayMins minutes apart.
     */
    public class BusFrequency{
        public String StartTime;
        public String EndTime;
        public int MinHeadwayMins;
        public int MaxHeadwayMins;
        public SpecialDay[] SpecialDays;
        public ServiceDay ServiceDay;
    }
    public class BusTimetable{
        /**
         * A single BusStopTime, not an array, unlike SpecialDays next to it.
         */
        public BusStopTime StopTimes;
        public ServiceDay ServiceDay;
        public SpecialDay[] SpecialDays;
    }
    public class Result{
        public String RouteUID; //路線代碼
        public String Direction;  //公車路線	string	0:往程 1:返程 2:環狀
        public BusFrequency[] Frequencys;
        public BusTimetable[] Timetables;
        public String UpdateTime; //	格式:YYYY-MM-DDTHH:MM:SS+08:00資料更新時間
    }
    public Result []result;
}

/*
 * Metro timetable row for one station and line.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.NameType;

public class MetroTimeTable {
    public String LineID; //路線
    public String StationName;  //站名
    public NameType DestinationStationName = new NameType(); //終點站
    /**
     * Preallocated with six slots, matching TrainType by index.
     */
    public String []ArrivalTime = new String[6];// time
    public int []TrainType = new int[6]; // 1:正常 0:末班車
}

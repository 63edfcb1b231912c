/*
 * One bus station with its type, region, position, name and the StationBusRoute entries serving
 * it.
 */
package com.RenreTia.Ride.DataType.StationBus;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class StationBusResult {
    //站點id
    public String stationID;

    public int type;

    //站點區域
    public int region;

    //站點地理位置
    public Position position;

    //站點名稱
    public NameType name;

    //路線名稱陣列
    public StationBusRoute[] routes;
}

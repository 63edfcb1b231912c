/*
 * Flat record of one station on one line, combining line identity, bike availability counts and
 * arrival status in a single type that StationRecordRes.Result holds as an array.
 */
package com.RenreTia.Ride.DataType.StationRecord;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class Line {
    public String lineID;                                       //路線id
    public String lineColor;                                    //路線顏色
    public NameType lineName;                             //路線名稱
    public String stationID;                                    //站點id
    public NameType name;                                 //站點名稱
    public int availableRent;                                 //可借自行車數
    public int availableReturn;                              //可還空位數
    public double distance;                                 //車站與我的距離,model此參數為0
    public Position position;                              //站點地理位置
    public int region;                                          //站點所在區域
    /**
     * stopStatus and estimatedTimeOfArrival are ints, matching the same pair in
     * StationBusRouteInfoRes.Route.
     */
    public int stopStatus;			        	            //進退站
    public int estimatedTimeOfArrival;	                    //進站時間
    public String address;                                      //站點地址
}

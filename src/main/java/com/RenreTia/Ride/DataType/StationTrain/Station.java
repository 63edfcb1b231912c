/*
 * Station entry returned by a train station search, with its location, contact details, region
 * list and distance from the reference point.
 */
package com.RenreTia.Ride.DataType.StationTrain;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class Station {
    // 車站編號
    public String stationID; 
    // 車站中英文
    public NameType name; 
    //緯度(y)、經度(x) 4326
    public Position position;           
    // 電話號碼
    public String phone; 
    // 地址
    public String address;
    // 搜尋半徑的台鐵區間
    public Integer[] regionTRA;
    // 到基準點的距離
    public double distance;
    // 車站類型
    public Integer type;
}

/*
 * One metro station as listed under a line in StationMetroRes, repeating its line ID, name and
 * colour beside its position and address.
 */
package com.RenreTia.Ride.DataType.StationMetro;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class Station {
    public String stationID;        //站點id
    public NameType name;    //站點名稱
    public String lineID;           //路線ID
    public NameType lineName; //路線名稱
    public String lineColor;            //路線顏色
    /**
     * Declared float here, while the bike and record types use double for distance.
     */
    public float distance;              //距離我
    public Position position;       //站點地理位置
    public int region;                //站點所屬區域
    public String address;            //站點地址
}

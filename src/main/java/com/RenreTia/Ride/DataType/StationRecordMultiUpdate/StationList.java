/*
 * One station's record inside a batch update request, holding its IDs, route name, region and
 * mode.
 */
package com.RenreTia.Ride.DataType.StationRecordMultiUpdate;

import com.RenreTia.Ride.DataType.NameType;

public class StationList {
    public int type;
    // 車站編號
    public String stationID;
    // 台鐵編號
    public String routeID;
    // 車站名稱(台鐵中文路線)
    public NameType routeName;
    // 站位Ｉ/Ｏ(台鐵)
    public int region; 
    // 車站模式
    public int mode; 
}

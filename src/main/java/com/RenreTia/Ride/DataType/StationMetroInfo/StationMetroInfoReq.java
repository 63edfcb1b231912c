/*
 * Request for one metro station's details, naming the station by ID and by name within a region.
 */
package com.RenreTia.Ride.DataType.StationMetroInfo;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class StationMetroInfoReq extends RequestWithGuest {
    public String stationID;                    //站點id
    public String stationName;                  //站點名稱
    public int region;                          //區域

}

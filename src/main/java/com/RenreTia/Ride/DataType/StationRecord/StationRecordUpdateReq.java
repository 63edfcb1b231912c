/*
 * Request to delete one station record or set it as a start or end point, with optional station
 * and route identifiers.
 */
package com.RenreTia.Ride.DataType.StationRecord;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.NameType;

public class StationRecordUpdateReq extends BaseRequest {
    public String stationID;                    //立即搜尋才有的參數
    public String routeID;                      //立即搜尋才有的參數
    public NameType routeName;            //立即搜尋才有的參數
    public int type;                //類別：1:站點,2:停車場
    public int region;
    public int mode;                //地點模式：0:刪除,1:起點,2:迄點
}

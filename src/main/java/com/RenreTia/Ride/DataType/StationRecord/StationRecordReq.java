/*
 * Station-record request choosing a type, mode and method, with a location and a distance limit
 * for searches.
 */
package com.RenreTia.Ride.DataType.StationRecord;

import com.RenreTia.Ride.DataType.Position;
import com.RenreTia.Ride.DataType.RequestWithGuest;

public class StationRecordReq extends RequestWithGuest {
    public int type;                //類別：1:站點,2:停車場
    public int mode;                //地點模式：0:刪除,1:起點,2:迄點
    public int method;              //搜尋記錄模式 0:清除,1:附近搜尋,2:查詢紀錄
    public Position location;                  //這邊只有經緯度=0
    public int limit;               //搜尋距離
}

/*
 * Station-record response that echoes type, mode, method and limit and returns Result entries,
 * each with position, distance, address, an array of Line entries and one Route.
 */
package com.RenreTia.Ride.DataType.StationRecord;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class StationRecordRes extends BaseRespond {
    public int type;                //類別：1:站點,2:停車場
    public int mode;                //異動模式 0:刪除,1:起點,2:迄點
    public int method;              //搜尋記錄模式 0:清除,1:附近搜尋,2:查詢紀錄
    public int limit;               //搜尋距離
    public Result[] results;

    /**
     * Non-static inner class; Route sits one level deeper, so a Route instance needs a Result,
     * which in turn needs a StationRecordRes.
     */
    public class Result {
        public String stationID;                                    //站點id
        public NameType name;                                       //站點名稱
        public int region;                                          //站點所在區域

        public Position position;                               //站點地理位置
        /**
         * Line resolves to StationRecord.Line from this package, not StationMetroRes.Line.
         */
        public Line[] line;
        public double distance;                                 //車站與我的距離,model此參數為0
        public Route route;                                   //路線
        public String address;                                      //站點地址

        public class Route {
            public String routeID;
            public NameType routeName;
            public String lineColor;
        }
    }
}

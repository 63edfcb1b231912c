/*
 * Metro line details for each route. Each result names its region and line, its start and end
 * stations, its direction, the route's end name and its stop names.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;

public class StationMetroDetailRes extends BaseRespond {
    
    //路線資訊
    public static class Result{
        /**
         * Station and Line are static nested classes, so they can be built without an enclosing
         * Result.
         */
        public static class Station {
            // 車站編號
            public String stationID;
            // 站名
            public NameType name; 
        }
        public static class Line{
            // 路線編號
            public String lineID;
            // 路線名稱
            public NameType lineName;
            // 路線顏色
            public String lineColor;
        }
        // 區域(北北基 桃園高雄)
        public int region; 
        // 路線
        public Line line; 
        // 起點站
        public Station startStation;
        // 終點站
        public Station endStation; 
        // 方向
        public int direction; 
        // 路線終點站名
        public NameType routeEndName; 
        // 停靠站
        public NameType[] stops; 
    }

    // 查詢結果
    public Result[] results;
}

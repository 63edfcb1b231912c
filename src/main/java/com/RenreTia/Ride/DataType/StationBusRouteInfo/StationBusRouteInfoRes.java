/*
 * Response listing stations with their routes, where each Route carries an arrival estimate, stop
 * status and stop ID, direction and a favourite flag.
 */
package com.RenreTia.Ride.DataType.StationBusRouteInfo;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class StationBusRouteInfoRes extends BaseRespond {
    public Result results[];

    /**
     * Non-static inner class, as is Route, so both need an enclosing StationBusRouteInfoRes
     * instance.
     */
    public class Result {
        //站點id
        public String stationID;

        //站點位置
        public Position position;

        //站點名稱
        public NameType name;

        //路線名稱陣列
        public Route routes[];
    }

    /**
     * Route carries its own region field, separate from any station-level value.
     */
    public class Route {
        //路線名稱資訊
        public NameType name;

        //站點所屬區域
        public int region;

        //路線編號
        public String routeID;

        //進站資訊
        public int estimatedTimeOfArrival;
        public int stopStatus;
        public String stopID;

        //去返程
        public String direction;

        //是否最愛路線
        public boolean isLove;
    }
}

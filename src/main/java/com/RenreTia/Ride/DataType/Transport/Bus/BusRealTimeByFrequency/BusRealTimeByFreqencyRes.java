package com.RenreTia.Ride.DataType.Transport.Bus.BusRealTimeByFrequency;

/**
 * This Position uses separate Lon and Lat doubles, unlike the shared Position type.
 */
public class BusRealTimeByFreqencyRes {
    public class Position{
        public double PositionLon;  //	車輛所在位置經度
        public double PositionLat;  //	車輛所在位置緯度
    }
    /**
     * Both inner classes are non-static and need an enclosing instance of the response.
     */
    public class Result{
        public String PlateNumb; //車牌
        public Position BusPosition; //公車所在位置經緯度
        public float Azimuth;   //車輛行進方位角
        public String DutyStatus;   //車輛勤務狀態
        public String BusStatus;    //車輛營運狀態
        public String RouteUID; //	路線代碼	string	參考票證API
        public String Direction;    //出入站	string	0：去程 1：返程 2：迴圈(僅有1條Direction)
    }
    public Result []result;
}

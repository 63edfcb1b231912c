package com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute;

import com.RenreTia.Ride.DataType.NameType;

/**
 * Position is a non-static inner class, so it needs a Stop instance.
 */
public class Stop {
    public class Position{
        public double PositionLon;
        public double PositionLat;
    }
    public String StopUID;// 路線站序代碼 
    public NameType StopName;// 	站牌名稱
    public Position StopPosition;
    public int StopSequence;// 路線順序
    public int EstimateTime;    //公車離到站時間 秒
    public int StopStatus;  //	營運狀態	int	1.尚未發車 2.交通壅塞 3.未發車 4.不停靠
    public String Direction;  //公車路線	string	0:往程 1:返程 2:環狀
    public String DirectionText;  //往返
    /**
     * isLove is kept on the client side and is not part of the stop data.
     */
    public boolean isLove;
}

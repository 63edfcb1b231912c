package com.RenreTia.Ride.DataType.Transport.Bus.BusEstimatedTimeOfArrival;

import com.RenreTia.Ride.DataType.NameType;

/**
 * EstimateTime is a primitive int, so a missing estimate reads as 0 seconds, the same as a bus
 * that is arriving now.
 */
public class BusEstimatedTimeOfArrivalResult {
    public String StopUID;  //路線站序代碼
    public int EstimateTime;    //公車離到站時間 秒
    public NameType StopName;  //站名_Zh_tw.....
    public String PlateNumb;    //車牌號碼
    public int StopStatus;  //	營運狀態	int	1.尚未發車 2.交通壅塞 3.未發車 4.不停靠
    public String UpdateTime;   //更新時間
    public String RouteUID; //路線代碼
    /**
     * Direction is a string code, not an int, so compare it against "0", "1" and "2".
     */
    public String Direction;  //公車路線	string	0:往程 1:返程 2:環狀
}

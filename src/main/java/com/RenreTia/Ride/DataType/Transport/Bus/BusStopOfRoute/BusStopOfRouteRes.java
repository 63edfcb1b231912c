package com.RenreTia.Ride.DataType.Transport.Bus.BusStopOfRoute;

/**
 * Stops is null unless set; each Result covers one direction of one sub-route.
 */
public class BusStopOfRouteRes {
    public class Result{
        public String RouteUID; //	路線代碼
        public String SubRouteUID;  //子路線代碼
        public String Direction;  //公車路線	string	0:往程 1:返程 2:環狀
        public Stop[] Stops;

    }
    public Result []result;
}

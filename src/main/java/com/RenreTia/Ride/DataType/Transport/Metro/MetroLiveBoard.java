/*
 * Live metro arrival board entries, each with a destination, service status and estimated arrival
 * in seconds.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.NameType;

public class MetroLiveBoard {
    public class LiveBoard
    {
        public String StationID;    //	車站編號
        public String LineID;   //	路線ID
        public String SrcUpdateTime;  //更新時間
        public NameType DestinationStationName; //  到達車站名稱
        /**
         * Boxed Integers, so the status and arrival time can be null when absent.
         */
        public Integer ServiceStatus;  //	營運狀態 int. 1:正常
        public Integer EstimateTime; //	列車到站時間(秒)
        public boolean isPurpose;//目的地車站
    }
    public LiveBoard [] LiveBoards;
}

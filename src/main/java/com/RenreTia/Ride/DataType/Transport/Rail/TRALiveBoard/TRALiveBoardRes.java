/*
 * Live board response in which each Result is one train at a station, with its scheduled departure
 * time and delay.
 */
package com.RenreTia.Ride.DataType.Transport.Rail.TRALiveBoard;

import com.RenreTia.Ride.DataType.NameType;

public class TRALiveBoardRes {
    public Result[] result;
    public class Result {
        public String StationID;
        public NameType StationName;
        public String TrainNo;
        public String Direction;
        public NameType EndingStationName;
        public NameType TrainTypeName;
        public String ScheduledDepartureTime;
        /**
         * A boxed Integer, so a missing delay stays null instead of becoming 0.
         */
        public Integer DelayTime;
    }
}

/*
 * Station search response that groups stations into results by type.
 */
package com.RenreTia.Ride.DataType.StationTrain;

import com.RenreTia.Ride.DataType.BaseRespond;

public class StationTrainRes extends BaseRespond {
    public class Result {
        // 類型，參照 AFMG_GTRN_TYPE
        public int type; 
        /**
         * Stations that share this result's type.
         */
        public Station []stations;
    }

    public Result []results;  
}

/*
 * Response that gives the starting and ending station names for each train number.
 */
package com.RenreTia.Ride.DataType.TRARoute;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;

public class TRARouteRes extends BaseRespond {
    /**
     * Declared static, so it can be created without an enclosing response instance.
     */
    public static class Result{
        // 車次訊息
        // 車次號碼
        public String TrainNo;
        // 起站
        public NameType StartingStationName;
        // 迄站
        public NameType EndingStationName;
    }
    
    // 查詢結果
    public Result []results;
}

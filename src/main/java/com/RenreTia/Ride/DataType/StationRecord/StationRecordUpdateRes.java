/*
 * Station-record update response that echoes only the place mode.
 */
package com.RenreTia.Ride.DataType.StationRecord;

import com.RenreTia.Ride.DataType.BaseRespond;

public class StationRecordUpdateRes extends BaseRespond {
    public int mode;                //地點模式：0:刪除,1:起點,2:迄點
}

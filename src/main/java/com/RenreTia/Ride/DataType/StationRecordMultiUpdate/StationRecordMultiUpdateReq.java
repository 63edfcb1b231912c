/*
 * Request body that carries a batch of station records to update at once.
 */
package com.RenreTia.Ride.DataType.StationRecordMultiUpdate;

import com.RenreTia.Ride.DataType.BaseRequest;

public class StationRecordMultiUpdateReq extends BaseRequest
{
    // 要更新的車站紀錄
    public StationList[] stationList;
}

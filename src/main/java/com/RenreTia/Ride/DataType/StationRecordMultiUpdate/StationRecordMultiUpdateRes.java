/*
 * Response for the batch station update; adds no fields beyond the base response.
 */
package com.RenreTia.Ride.DataType.StationRecordMultiUpdate;

import com.RenreTia.Ride.DataType.BaseRespond;

public class StationRecordMultiUpdateRes extends BaseRespond {

}

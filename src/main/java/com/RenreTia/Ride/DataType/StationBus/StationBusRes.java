/*
 * Bus station response holding an array of StationBusResult entries.
 */
package com.RenreTia.Ride.DataType.StationBus;

import com.RenreTia.Ride.DataType.BaseRespond;

public class StationBusRes extends BaseRespond {
    public StationBusResult[] results;
}

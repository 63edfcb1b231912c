/*
 * Metro fare request for a list of station IDs within one region.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class MetroPriceReq extends RequestWithGuest { 
    public int region;  //市區代碼
    public String []stations;     // 車站編號
}

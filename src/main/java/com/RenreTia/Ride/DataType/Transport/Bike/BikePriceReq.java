/*
 * Bike price request for one or more region codes, starting from a millisecond timestamp.
 */
package com.RenreTia.Ride.DataType.Transport.Bike;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class BikePriceReq extends RequestWithGuest { 
    // 市區代碼
    public int []region;
    // 記錄起始時間戳記 (ms)
    public Double time;
}

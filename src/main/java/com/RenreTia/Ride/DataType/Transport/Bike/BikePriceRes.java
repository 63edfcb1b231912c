/*
 * Bike price response that carries the result as a string plus a time value.
 */
package com.RenreTia.Ride.DataType.Transport.Bike;

import com.RenreTia.Ride.DataType.BaseRespond;

public class BikePriceRes extends BaseRespond { 
    // 查詢結果    
    public String result; 
    public double time;
}

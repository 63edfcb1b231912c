/*
 * Metro fare response that gives the original, discount and easyCard fares as integers.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.BaseRespond;

public class MetroPriceRes extends BaseRespond { 
    public class Result{
        public int original;
        public int discount;
        public int easyCard;
    }
    public Result result;
}

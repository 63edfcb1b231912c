/*
 * Request to block a target user, with a numeric mode choosing the blocking method.
 */
package com.RenreTia.Ride.DataType.TaxiBlock;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TaxiBlockReq extends BaseRequest { 
    // 對象ID
    public String targetID;
    // 封鎖方式
    public int mode;
}

package com.RenreTia.Ride.DataType.OrderRemark;

import com.RenreTia.Ride.DataType.BaseRequest;

/**
 * 車主系統備註
 */
public class OrderRemarkReq extends BaseRequest {

    /**目標 1:行程 2:訂單**/
    public int target = 1;

}

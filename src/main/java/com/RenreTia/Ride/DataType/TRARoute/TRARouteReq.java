/*
 * Request that asks for route details for a list of train numbers.
 */
package com.RenreTia.Ride.DataType.TRARoute;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TRARouteReq extends BaseRequest {
    // 車次號碼
    public String[] trainList;  
}

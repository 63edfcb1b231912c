/*
 * Request for metro station details by route IDs, with quick detail included only when isExpress
 * is true.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

import com.RenreTia.Ride.DataType.BaseRequest;

public class StationMetroDetailReq extends BaseRequest {
    // 路線編號 ["RK1","RK2"]
    public String []routes;
    // true:需要quickDetail false:不需要quickDetail
    public boolean isExpress;
}

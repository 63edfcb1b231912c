/*
 * Route-history update response that adds only the echoed change mode to BaseRespond.
 */
package com.RenreTia.Ride.DataType.RouteRecord;

import com.RenreTia.Ride.DataType.BaseRespond;

public class RouteRecordUpdateRes extends BaseRespond {
    public int mode;                //異動模式 0:刪除,1:新增

}

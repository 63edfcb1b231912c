/*
 * Route-history request made of the inherited BaseRequest fields plus a change mode and a record
 * type.
 */
package com.RenreTia.Ride.DataType.RouteRecord;

import com.RenreTia.Ride.DataType.BaseRequest;

public class RouteRecordReq extends BaseRequest {
    public int mode;                //異動模式 0:刪除,1:新增
    public int type;                //路線歷史紀錄模式 1:最近路線,2:我的最愛
}

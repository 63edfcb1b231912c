/*
 * Request to add or remove one route-history entry, identified by its region together with its
 * start and end points.
 */
package com.RenreTia.Ride.DataType.RouteRecord;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.Point;

public class RouteRecordUpdateReq extends BaseRequest {
    public int region;
    public int mode;                //異動模式 0:刪除,1:新增
    public int type;                //路線歷史紀錄模式 1:最近路線,2:我的最愛
    public Point startPoint;
    public Point endPoint;
}

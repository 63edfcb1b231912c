/*
 * Route-history response that echoes mode and type and returns Result entries, each a start and
 * end Point pair with a region.
 */
package com.RenreTia.Ride.DataType.RouteRecord;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.Point;

public class RouteRecordRes extends BaseRespond {
    public int mode;                //異動模式 0:刪除,1:新增
    public int type;                //路線歷史紀錄模式 1:最近路線,2:我的最愛
    public Result[] results;

    /**
     * Non-static inner class, so each Result instance belongs to an enclosing RouteRecordRes
     * instance.
     */
    public class Result {
        public int region;
        public Point startPoint;
        public Point endPoint;
        public boolean check = false;
    }
}

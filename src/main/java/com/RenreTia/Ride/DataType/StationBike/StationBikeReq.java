/*
 * Bike station query built from the current position, a search range and station IDs, with a
 * record mode.
 */
package com.RenreTia.Ride.DataType.StationBike;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class StationBikeReq extends RequestWithGuest {
    /**
     * Boxed Double, so lat and lng start null rather than 0 when unset, unlike the int fields
     * below.
     */
    public Double lat;                          //現在地 緯度
    public Double lng;                          //現在地 經度
    public int range;                           //搜尋範圍單位(公尺)
    public String stationID[];                  //起點站id
    public int mode;                            //搜尋記錄模式 0:刪除,1:新增

}

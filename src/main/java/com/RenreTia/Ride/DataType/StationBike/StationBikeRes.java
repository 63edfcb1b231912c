/*
 * Bike station response with an echoed mode, a long time value and one Result per station holding
 * position, name, distance and rent and return counts.
 */
package com.RenreTia.Ride.DataType.StationBike;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class StationBikeRes extends BaseRespond {
    public int mode;
    public long time;
    public Result[] results;

    /**
     * Non-static inner class, so each Result belongs to an enclosing StationBikeRes instance.
     */
    public class Result {
        public Position position;                   //站點地理位置
        public String stationID;                    //站點id
        public NameType name;                       //站點名稱
        public String address;                      //站點地址
        public double distance;                     //距離
        public int serviceType;                      //站點類型 _1標準站 _2微型站 _3其他企業
        public int region;                            //站點所在區域
        /**
         * availableRent and availableReturn are kept as separate counts, so neither is derived
         * from the other.
         */
        public int availableRent;               //可借自行車數
        public int availableReturn;            //可還空位數
    }
}

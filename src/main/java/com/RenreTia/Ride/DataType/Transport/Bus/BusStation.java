/*
 * Bus stop list in which each Station entry holds IDs, a name, coordinates, an address and an
 * update time; Station is a non-static inner class.
 */
package com.RenreTia.Ride.DataType.Transport.Bus;

import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class BusStation {
    public Station []Stations;
    public class Station{
        public String StationUID;
        public String StationID;    //站牌GUID
        public NameType StationName;    //站牌名稱:限度20個中文字
        public Position StationPosition;    //站牌座標位置
        public String StationAddress;   //站牌地址: 限20個中文字
        public String UpdateTime;   //	格式:YYYY-MM-DDTHH:MM:SS+08:00資料更新時間
    }
}

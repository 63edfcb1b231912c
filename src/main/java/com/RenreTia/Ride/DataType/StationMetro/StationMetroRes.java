/*
 * Metro station response nested as region, then lines, then Station entries.
 */
package com.RenreTia.Ride.DataType.StationMetro;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;

public class StationMetroRes extends BaseRespond {
    public Result[] results;

    public class Result {
        public int region;
        public Line[] line;
    }

    /**
     * Separate from StationRecord.Line despite the name; this one only groups stations under a
     * line with its name and colour.
     */
    public class Line {
        public String lineID;
        public NameType lineName;
        public String lineColor;
        public Station[] stations;
    }
}

/*
 * Metro station detail response with the station name at top level and a Result holding info-map
 * strings, exits, lockers and bike rules.
 */
package com.RenreTia.Ride.DataType.StationMetroInfo;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.Position;

public class StationMetroInfoRes extends BaseRespond {
    public String stationName;
    public Result result;

    /**
     * Result, Exit, Locker and Bike are all non-static inner classes, so each instance needs an
     * enclosing StationMetroInfoRes.
     */
    public class Result {
        public String stationID;
        public String[] infoMap;
        public Exit[] exits;
        public Locker[] lockers;
        public Bike bike;
    }

    /**
     * Exit location reuses Position, and facility is an array of int codes.
     */
    public class Exit {
        public String name;
        public String description;
        public Position location;
        public int[] facility;
    }

    /**
     * Locker size, fee and location are text, while type, available and num are ints.
     */
    public class Locker {
        public String size;
        public String fee;
        public String location;
        public int type;
        public int available;
        public int num;
    }

    public class Bike {
        public int fee;
        public int allow;
    }
}

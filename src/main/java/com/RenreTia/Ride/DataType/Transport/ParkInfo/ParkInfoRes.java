/*
 * Parking-info response made of a station name and an array of Result entries, each pairing a
 * parking spot with its Car counts.
 */
package com.RenreTia.Ride.DataType.Transport.ParkInfo;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class ParkInfoRes extends BaseRespond {
    public String stationName;
    public Result[] results;
    public class Result {
        public NameType name;
        public String parkID;
        public Position position;
        /**
         * A boxed Double, so a result can leave distance null, while the primitive int fields
         * default to 0.
         */
        public Double distance;
        public String address;
        public String fee;
        public int region;
        public Car car;
    }
    public class Car {
        public int available;
        public int total;
    }
}

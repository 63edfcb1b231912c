/*
 * Scenic-spot list response in which each Result describes one spot's name, position, description,
 * pictures, address, rating and distance.
 */
package com.RenreTia.Ride.DataType.Transport.ScenicSpotList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

public class ScenicSpotListRes extends BaseRespond {
    public Result[] results;
    public class Result {
        public String scenicSpotID;
        public NameType name;
        public Position position;
        public String description;
        /**
         * A boxed value, so an unrated spot can carry null here, while the primitive distance
         * defaults to 0.
         */
        public Double gradeAvg;
        public String[] picture;
        public String address;
        public int commentTotal;
        public double distance;
    }
}

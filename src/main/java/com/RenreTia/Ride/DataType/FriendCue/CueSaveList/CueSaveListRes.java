/*
 * Response listing cues as Result records with photos, host details, remarks, location, rating,
 * review count, times, distance, grade, category, privacy and hashtags.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueSaveList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.FriendCue.Location;

public class CueSaveListRes extends BaseRespond {
    /**
     * Result and Photo are non-static inner classes, so outside code creates them through an
     * enclosing instance, as in list.new Result().
     */
    public class Result{
        public class Photo{
            public String large;
            public String small;
            public String normal;
        }
        public Photo[] photo;
        public String cueID;
        public String hostID;
        public String hostName;
        public String hostPhoto;
        public String content;
        public String remarks;
        public Location location;
        public double rating;
        public int reviewsNumber;
        public long time;
        public long saveTime;
        public float distance;
        public float grade;
        public int category;
        public int privacy;
        public String[] hashTags;
    }
    public Result[] results;
}

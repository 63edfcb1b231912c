/*
 * Response whose results field is a single Result, not an array, wrapping a Content array of
 * entries with position, rating, review count, type, mode, star, distance, photo, vicinity, url
 * and index.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotHotelGet;

import com.RenreTia.Ride.DataType.BaseRespond;

public class LineBotHotelGetRes extends BaseRespond {
    public class Result{
        public class Content{
            public double lat;
            public double lng;
            public double rating;
            public String name;
            public int reviewsNumber;
            public int type;
            public int mode;
            public int star;
            public float distance;
            public String photo;
            public String vicinity;
            public String url;
            public int index;
        }
        public Content[] content;
    }
    public Result results;

}

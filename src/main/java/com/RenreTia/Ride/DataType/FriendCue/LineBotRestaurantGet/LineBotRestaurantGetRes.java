/*
 * Shapes a restaurant lookup response under the BaseRespond base: results holds one Result, whose
 * content array lists place entries with contact, rating, price, distance, reviews and opening
 * periods. Every nested type is a non-static inner class, so creating one in code needs an
 * instance of its enclosing class, for example result.new Content(), and a Period.Open needs a
 * Period instance in turn.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotRestaurantGet;

import com.RenreTia.Ride.DataType.BaseRespond;

public class LineBotRestaurantGetRes extends BaseRespond {

    public Result results;

    public class Result {
        public Content content[];

        public class Content {
            public String name;
            public String placeID;
            public double lng;
            public double lat;
            public String phone;
            public String photo;
            public double rating;
            public int type;

            public int priceLevel;

            public int reviewsNumber;
            public String vicinity;
            public String[] open;
            /**
             * Distance is a float, while the coordinates are doubles.
             */
            public float distance;
            public Period[] periods;

            public Review[] reviews;

            public class Review {
                public String name;
                public String photo;
                /**
                 * A review rating is text, unlike the numeric rating on the place itself.
                 */
                public String rating;
                public String text;
                public int time;
            }

            public class Period {
                public Open open;
                public Close close;

                public class Open {
                    public int day;
                    public String time;
                }

                public class Close {
                    public int day;
                    public String time;
                }
            }

            public int index;

        }
    }
}

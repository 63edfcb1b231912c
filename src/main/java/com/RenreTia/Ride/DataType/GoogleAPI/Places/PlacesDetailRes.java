/*
 * Place detail response with one Result that holds phone, address, opening hours, geometry, icon,
 * name, rating, place id, reviews, a rating count and an id.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

import com.RenreTia.Ride.DataType.Position;

public class PlacesDetailRes {
    public Result result;

    /**
     * The nested classes are not static and are nested several levels deep. Each instance needs
     * its enclosing one: a Periods.Open, for example, needs a Periods, which needs an
     * Opening_hours, which needs a Result.
     */
    public class Result {
        public String formatted_phone_number;
        public String formatted_address;
        public Opening_hours opening_hours;
        public Geometry geometry;
        public String icon;
        public String name;
        /**
         * The rating is a float, while user_ratings_total is an integer count.
         */
        public float rating;
        public String place_id;
        public ReView[] reviews;
        public int user_ratings_total;
        public String id;

        public class Opening_hours {
            public String[] weekday_text;
            public boolean open_now;

            public class Periods {
                public Open open;
                public Close close;

                /**
                 * Open and Close share the same shape, an integer day and a long time.
                 */
                public class Open {
                    public int day;
                    public long time;
                }

                public class Close {
                    public int day;
                    public long time;
                }
            }
        }

        public class Geometry {
            public Position location;

            public class ViewPort {
                public Position northeast;
                public Position southwest;
            }
        }

        /**
         * Its type field is an array of strings, not a single string.
         */
        public class Address_Component {
            public String long_name;
            public String[] type;
            public String short_name;
        }

        public class ALT_ID {
            public String place_id;
            public String scope;
        }
    }
}

/*
 * Place search response with an array of results and a next_page_token string.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

import com.RenreTia.Ride.DataType.Position;

public class PlacesSearchRes {
    public Result[] results;
    public String next_page_token;

    /**
     * Each result holds geometry, photo references, a mode integer, name, rating, place id, rating
     * count, formatted address, a float distance and vicinity text.
     */
    public class Result {
        public Geometry geometry;
        public Photo[] photos;
        public int mode;
        public String name;
        public float rating;
        public String place_id;
        public int user_ratings_total;
        public String formatted_address;
        public float distance;
        public String vicinity;

        /**
         * Nested classes here are not static, so each one needs an enclosing instance; a
         * Geometry.ViewPort needs a Geometry, which needs a Result.
         */
        public class Geometry {
            public Position location;

            public class ViewPort {
                public Position northeast;
                public Position southwest;
            }
        }

        /**
         * A Photo keeps only a reference string, not the image data.
         */
        public class Photo {
            public String photo_reference;
        }

        public class Opening_hours {
            public boolean open_now;
        }

        public class Plus_code {
            public String compound_code;
            public String global_code;
        }

        public class ALT_ID {
            public String place_id;
            public String scope;
        }
    }
}

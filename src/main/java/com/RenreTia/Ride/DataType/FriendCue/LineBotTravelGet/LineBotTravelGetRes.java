/*
 * Shapes a travel-spot lookup response: results wraps a content array of place entries, each with
 * optional opening periods. It has the restaurant response's fields minus the reviews array. Its
 * nested classes are non-static inner classes that need an enclosing instance to construct.
 */
package com.RenreTia.Ride.DataType.FriendCue.LineBotTravelGet;

import com.RenreTia.Ride.DataType.BaseRespond;

public class LineBotTravelGetRes extends BaseRespond {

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

            public float distance;
            public Period[] periods;

            /**
             * Open and Close are inner classes of Period, so each needs a Period instance when
             * built in code.
             */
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

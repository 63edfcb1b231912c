/*
 * Directions response made of routes; each route has a fare and legs, and each leg carries
 * distance, duration, departure and arrival times, start and end addresses and positions, and its
 * steps.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Directions;

import com.RenreTia.Ride.DataType.Position;

public class DirectionsRes {
    public Route[] routes;

    public class Route {
        public Fare fare;
        public Leg[] legs;
    }

    public class Bound {
        public Position northeast;
        public Position southwest;
    }

    public class Overview {
        public String points;
        public String summary;
        public String[] waypoint_order;
        public String[] warnings;
    }

    public class Fare {
        public String text;
        public int value;
    }

    /**
     * Steps use the top-level Step type, while distance and duration use the Value class nested
     * here, not the package-level Value class of the same name.
     */
    public class Leg {
        public Value distance;
        public Value duration;

        public Time departure_time;
        public Time arrival_time;

        public String end_address;
        public Position end_location;
        public String start_address;
        public Position start_location;

        public Step[] steps;
    }

    /**
     * Time is the text and integer pair of Value with an extra time_zone string.
     */
    public class Time {
        public String text;
        public String time_zone;
        public int value;
    }

    public class Value {
        public String text;
        public int value;
    }
}

/*
 * Nested result shape: rows hold elements, each with a distance in meters, a duration in seconds,
 * human-readable text for both, and a status string.
 */
package com.RenreTia.Ride.DataType;

public class DistanceMatrixRes {

    public Row[] rows;

    public class Row {
        public Element[] elements;

        public class Element {
            public Distance distance;
            public Duration duration;
            public String status;

            public class Duration {
                public String humanReadable;
                public int inSeconds;
            }

            public class Distance {
                public String humanReadable;
                public int inMeters;
            }
        }
    }
}

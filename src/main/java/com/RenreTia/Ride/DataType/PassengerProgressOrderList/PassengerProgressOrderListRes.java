/*
 * Progress-order list response, shaped like the done-order list but with isImmediate, mode and
 * orderState on each entry; results carries a total and the data array.
 */
package com.RenreTia.Ride.DataType.PassengerProgressOrderList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PassengerProgressOrderListRes extends BaseRespond {
    public class Results {
        public int total;
        public Data[] data;

        /**
         * Per-order record; times and price are longs, while mode and orderState are plain ints
         * with no constants defined here.
         */
        public class Data {
            public String orderID;
            public long goTime;
            public boolean isImmediate;
            public long diffTime;
            public long price;
            public int region;
            public String regionTag;
            public int mode;
            public int orderState;
            public Route route;
            public Host host;
            public Seat seat;

            public class Route {
                public Address start;
                public Address end;

                /**
                 * Carries both address and address_En text for each endpoint.
                 */
                public class Address {
                    public double lat;
                    public double lng;
                    public String address;
                    public String address_En;
                }
            }

            /**
             * Host profile here includes a double grade and an int commentTotal.
             */
            public class Host {
                public String id;
                public String name;
                public String facePhoto;
                public double grade;
                public int commentTotal;
            }

            public class Seat {
                public int max;
                public int remain;
                public int accept;
            }
        }
    }

    /**
     * Declared after the nested classes; field order does not change how JSON keys map to fields.
     */
    public Results results;
}

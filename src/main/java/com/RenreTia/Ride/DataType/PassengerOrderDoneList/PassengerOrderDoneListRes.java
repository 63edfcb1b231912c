/*
 * Done-order list response: results holds a total count and a data array of orders, each with
 * route endpoints, host profile, seat counts, times and price, all as nested inner classes.
 */
package com.RenreTia.Ride.DataType.PassengerOrderDoneList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PassengerOrderDoneListRes extends BaseRespond {
    public Results results;

    public class Results {
        public int total;
        public Data[] data;

        /**
         * One finished order; goTime, price and diffTime are longs, while region is an int with a
         * separate regionTag string.
         */
        public class Data {
            public String orderID;
            public int region;
            public String regionTag;
            public Route route;
            public Host host;
            public Seat seat;
            public long goTime;
            public long price;
            public long diffTime;

            /**
             * This nested Route and its Address are separate from the PassengerOrderChatList types
             * of the same name.
             */
            public class Route {
                public Address start;
                public Address end;

                /**
                 * Adds address_En beside address, which the chat list Address lacks.
                 */
                public class Address {
                    public double lat;
                    public double lng;
                    public String address;
                    public String address_En;
                }
            }

            /**
             * Unlike the chat list Host, this one also carries grade as a double and commentTotal.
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
}

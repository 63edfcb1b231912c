/*
 * Post-history response holding Result entries, each with an order ID, region, route, remarks and
 * a check flag. Result, RouteInfo and Address are nested inner classes, so each level is created
 * through an instance of the one above it.
 */
package com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderPostHistoryRes extends BaseRespond{
    public Result[] results;
    public class Result {
        public String orderID;
        public int region;
        public String regionTag;
        public RouteInfo route;
        public int[] customizedRemark;
        public String remark;
        public String startRemark;

        public class RouteInfo {
            public Address start;
            public Address end;
            /**
             * Holds lat and lng as separate doubles, unlike the OrderPost Address with its latlng
             * array.
             */
            public class Address {
                public String address;
                public String address_En;
                public double lat;
                public double lng;
            }
        }
        public boolean check;
    }
}

/*
 * Response whose results field holds a boolean flag, a total count and an array of Driver entries.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriverList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserFavoriteDriverListRes extends BaseRespond {

    public class Result {
        public boolean haveFavoriteDrivers;
        public int total;
        public Driver[] drivers;
    }

    public Result results;
}

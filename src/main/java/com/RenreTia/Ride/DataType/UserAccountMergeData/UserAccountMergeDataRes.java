/*
 * Response carrying an array of per-user summaries, each with an ID, a name, a photo and counts of
 * articles, friends and orders.
 */
package com.RenreTia.Ride.DataType.UserAccountMergeData;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserAccountMergeDataRes extends BaseRespond {
    public Results[] results;
    public class Results{
        public String userID;
        public String userName;
        public String userPhoto;
        public int articleCount;
        public int friendCount;
        public int orderCount;
    }
}

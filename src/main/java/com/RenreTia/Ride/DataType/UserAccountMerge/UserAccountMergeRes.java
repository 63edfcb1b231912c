/*
 * Account merge response: an integer mode plus a single Result, not an array, holding the access
 * key, the user's profile fields and the account type codes.
 */
package com.RenreTia.Ride.DataType.UserAccountMerge;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserAccountMergeRes extends BaseRespond {
    public int mode;
    public Result results;
    public class Result {
        public String accessKey;
        public String userID;
        public String userName;
        public String userPhone;
        public int[] accountType;
        public int currentAccount;

        public String userEmail;
        public String userPhoto;
    }
}

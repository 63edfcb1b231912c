/*
 * Response with one Results group: user ID, name, phone, photo, email, an access key, a
 * currentAccount int and an accountType int array.
 */
package com.RenreTia.Ride.DataType.Verify;

import com.RenreTia.Ride.DataType.BaseRespond;

public class VerifyRes extends BaseRespond {
    public class Results  {
        public String userID;
        public String userName;
        public String userPhone;

        public String userPhoto;
        public String userEmail;
        public int currentAccount;
        public String accessKey;
        public int[] accountType;
    }

    public Results results;
}

/*
 * Sign-in response whose single Results object carries the user's profile, access key, phone
 * verification flag and account data.
 */
package com.RenreTia.Ride.DataType.SignIn;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SignInRes extends BaseRespond {
    public Results results;

    public class Results {
        public String userName;
        public String userEmail;
        public String userPhone;
        public String accessKey;
        public String userID;
        public String userPhoto;
        public int currentAccount;
        /**
         * An array of account types sits beside the single int currentAccount.
         */
        public int[] accountType;
        public boolean userPhoneVerify;
    }
}

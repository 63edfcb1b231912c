/*
 * Detail response that nests three groups under Results: friend totals, ride record figures and
 * the target user's profile fields.
 */
package com.RenreTia.Ride.DataType.UserDetail;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserDetailRes extends BaseRespond {
    public class Results {

        public FriendInfo friendInfo;
        public RecordInfo recordInfo;
        public TargetInfo targetInfo;

        /**
         * Totals here use boxed Long, so a field may be null when it is unset, unlike the int and
         * double fields, which default to zero.
         */
        public class FriendInfo {
            public Long friendTotal;
        }
        public class RecordInfo {
            public double avgGrade;
            public int fiveStarTotal;
            public Long taxiOrderTotal;
            public Long carpoolTotal;
        }
        /**
         * latestOnlineTime is also a boxed Long and may be null, while every other field here is a
         * String.
         */
        public class TargetInfo {
            public String userID;
            public Long latestOnlineTime;
            public String userName;
            public String userPhoto;
            public String userWallPhoto;
            public String userStatusMessage;
        }
    }
    public Results results;
}

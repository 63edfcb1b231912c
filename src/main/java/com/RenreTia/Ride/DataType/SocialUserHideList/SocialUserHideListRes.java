/*
 * Response listing hidden users by name, ID and photo in the result array.
 */
package com.RenreTia.Ride.DataType.SocialUserHideList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialUserHideListRes extends BaseRespond {
    public Result[] result;

    /**
     * Non-static inner class tied to an enclosing SocialUserHideListRes instance.
     */
    public class Result
    {
        public String userName;
        public String userID;
        public String userPhoto;
    }
}

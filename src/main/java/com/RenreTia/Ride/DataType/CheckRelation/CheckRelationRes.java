/*
 * Response describing one target user and whether that user is a friend or invited.
 */
package com.RenreTia.Ride.DataType.CheckRelation;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CheckRelationRes extends BaseRespond {
    public Result_client result;

    /**
     * Inner rather than static, so creating an instance needs an enclosing response.
     */
    public class Result_client{
        public String userID;
        public String userName;
        public String realName;
        public String userPhoto;
        public boolean isFriend;
        public boolean isInvited;
    }
}

/*
 * Response describing a user's profile, with identity, relationship flags, a rating summary, a
 * phone verification state and contact fields.
 */
package com.RenreTia.Ride.DataType.GetPersonalInfo;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetPersonalInfoRes extends BaseRespond {
    public String visitedID;
    public String userName;
    public String userPhoto;

    public boolean isFriend;
    public boolean isInvited;
    public boolean isBlocked;
    public boolean isReceiveInvited;

    public CommentInfo commentInfo;
    public PhoneVerify phoneVerify;

    public String phone;
    public String facebookID;
    public String qrCode;
    public String email;

    /**
     * Inner classes are not static, so each instance needs an enclosing GetPersonalInfoRes.
     * CommentInfo pairs a double grade with an integer comment total.
     */
    public class CommentInfo {
        public double grade;
        public int commentTotal;
    }

    public class PhoneVerify {
        public boolean isVerify;
    }
}

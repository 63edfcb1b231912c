/*
 * One user entry in a social list, with identity, display fields and boolean flags for friend,
 * invite and follow state.
 */
package com.RenreTia.Ride.DataType.SocialList;

public class GetSocialList {
    public String userName;
    public String userPhoto;
    public String userID;
    public int mode;
    public String title;
    public boolean Flag;
    public boolean isFriend;
    public boolean isInvited;
    public boolean isFollow;
}

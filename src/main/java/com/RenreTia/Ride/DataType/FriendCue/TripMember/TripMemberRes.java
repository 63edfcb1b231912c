/*
 * Trip member list response; each Result gives a userID, a state code, a name and a photo.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripMember;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TripMemberRes extends BaseRespond {
  public Result[] results;

  public class Result {
    public String userID;
    public int state;
    public String name;
    public String photo;
  }

}

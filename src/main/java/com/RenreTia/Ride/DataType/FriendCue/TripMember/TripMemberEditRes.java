/*
 * Response to a trip member change, listing each user's id, state code, name and photo.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripMember;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TripMemberEditRes extends BaseRespond {
  public Result[] results;

  public class Result {
    public String userID;
    public int state;
    public String name;
    public String photo;
  }

}

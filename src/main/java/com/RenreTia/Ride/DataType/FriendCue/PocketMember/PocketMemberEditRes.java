/*
 * Response to a pocket member change, listing each user's id, state code, name and photo.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketMember;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PocketMemberEditRes extends BaseRespond {
  public Result[] results;

  public class Result {
    public String userID;
    public int state;
    public String name;
    public String photo;
  }
}

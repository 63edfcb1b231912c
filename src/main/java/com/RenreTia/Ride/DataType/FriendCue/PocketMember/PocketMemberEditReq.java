/*
 * Member change request for a pocket: a mode code applied to the listed targetIDs.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketMember;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PocketMemberEditReq extends BaseRequest {
  public String pocketID;
  public int mode;
  public String[] targetIDs;
}

/*
 * Member change request for a trip: a mode code applied to each listed targetID.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripMember;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TripMemberEditReq extends BaseRequest {
  public String tripID;
  public int mode;
  public String[] targetIDs;
}

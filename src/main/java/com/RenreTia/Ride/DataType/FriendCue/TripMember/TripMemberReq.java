/*
 * Request asking for the members of the trip with this tripID.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripMember;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TripMemberReq extends BaseRequest {
  public String tripID;
}

/*
 * Trip list request with a tripID and an int limit, which is 0 when unset.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TripListReq extends BaseRequest {
  public String tripID;
  public int limit;
}

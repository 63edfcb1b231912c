/*
 * Request naming the trip to delete by tripID, plus BaseRequest fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripDelete;

import com.RenreTia.Ride.DataType.BaseRequest;

public class TripDeleteReq extends BaseRequest {
  public String tripID;
}

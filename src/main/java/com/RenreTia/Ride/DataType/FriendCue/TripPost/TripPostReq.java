/*
 * Request to create a trip from a title, a privacy code and schedules; unlike the edit request it
 * has no tripID.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripPost;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Schedule;

public class TripPostReq extends BaseRequest {
  public String title;
  public int privacy;
  public Schedule[] schedules;

}

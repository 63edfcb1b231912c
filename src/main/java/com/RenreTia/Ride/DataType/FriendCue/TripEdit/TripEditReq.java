/*
 * Request to update a trip: its tripID, a title, a privacy code and a schedules array.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripEdit;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Schedule;

public class TripEditReq extends BaseRequest {
  public String tripID;
  public String title;
  public int privacy;
  public Schedule[] schedules;

}

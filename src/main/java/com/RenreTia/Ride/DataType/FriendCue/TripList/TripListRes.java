/*
 * Trip list response: each Result gives a trip's host id, name and photo, its title, memberState,
 * readMsgHash text and schedules. Result is a non-static inner class, so building one needs a
 * TripListRes instance.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.FriendCue.Schedule;

public class TripListRes extends BaseRespond {
  public Result[] results;

  public class Result {
    public String tripID;
    public String hostID;
    public String hostName;
    public String hostPhoto;
    public String title;
    public int memberState;
    public String readMsgHash;
    public Schedule[] schedules;
  }

}

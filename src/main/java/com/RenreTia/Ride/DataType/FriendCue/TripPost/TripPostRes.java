/*
 * Response to trip creation, carrying a tripID with BaseRespond fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripPost;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TripPostRes extends BaseRespond {
  public String tripID;
}

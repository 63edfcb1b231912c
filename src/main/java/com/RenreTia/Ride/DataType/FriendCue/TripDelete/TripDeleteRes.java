/*
 * Response to a trip deletion, carrying a tripID with BaseRespond fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripDelete;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TripDeleteRes extends BaseRespond {
  public String tripID;
}

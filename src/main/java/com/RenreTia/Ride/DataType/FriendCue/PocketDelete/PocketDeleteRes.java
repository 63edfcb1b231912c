/*
 * Response to a pocket deletion, carrying a pocketID with BaseRespond fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketDelete;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PocketDeleteRes extends BaseRespond {
  public String pocketID;
}

/*
 * Response to a pocket edit, carrying a pocketID with BaseRespond fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketEdit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PocketEditRes extends BaseRespond {
  public String pocketID;
}

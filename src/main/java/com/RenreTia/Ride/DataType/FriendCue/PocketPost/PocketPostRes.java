/*
 * Response to pocket creation, carrying a pocketID with BaseRespond fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketPost;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PocketPostRes extends BaseRespond {
  public String pocketID;
}

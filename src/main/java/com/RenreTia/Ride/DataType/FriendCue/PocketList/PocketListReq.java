/*
 * Pocket list request with a pocketID and an int limit, which is 0 when unset.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PocketListReq extends BaseRequest {
  public String pocketID;
  public int limit;
}

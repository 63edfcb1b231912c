/*
 * Request carrying an ordered array of pocket ids and no other fields of its own.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PocketListOrderReq extends BaseRequest {
  public String[] pocketIDs;
}

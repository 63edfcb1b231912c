/*
 * Request naming the pocket to delete by pocketID, plus BaseRequest fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketDelete;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PocketDeleteReq extends BaseRequest {
  public String pocketID;
}

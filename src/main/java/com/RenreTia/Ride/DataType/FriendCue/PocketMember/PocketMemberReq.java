/*
 * Request asking for the members of the pocket with this pocketID.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketMember;

import com.RenreTia.Ride.DataType.BaseRequest;

public class PocketMemberReq extends BaseRequest {
  public String pocketID;
}

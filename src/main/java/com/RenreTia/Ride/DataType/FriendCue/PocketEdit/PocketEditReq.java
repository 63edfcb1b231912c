/*
 * Request to change a pocket: its id, a title, an editType code, and an array of places.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketEdit;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Place;

public class PocketEditReq extends BaseRequest {
  public String pocketID;
  public String title;
  public int editType;
  public Place[] places;
}

/*
 * Request to create a pocket from a title and an initial array of places.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketPost;

import com.RenreTia.Ride.DataType.BaseRequest;
import com.RenreTia.Ride.DataType.FriendCue.Place;

public class PocketPostReq extends BaseRequest {
  public String title;
  public Place[] places;
}

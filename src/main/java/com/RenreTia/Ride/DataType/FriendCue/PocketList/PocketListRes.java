/*
 * Pocket list response: results holds one entry per pocket with host id, name and photo, title,
 * share flag, memberState and places. Result is a non-static inner class, so building one needs an
 * enclosing PocketListRes instance.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketList;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.FriendCue.Place;

public class PocketListRes extends BaseRespond {
  public Result[] results;

  public class Result {
    public String pocketID;
    public String hostID;
    public String hostName;
    public String hostPhoto;
    public String title;
    public boolean share;
    public int memberState;
    public Place[] places;
  }
}

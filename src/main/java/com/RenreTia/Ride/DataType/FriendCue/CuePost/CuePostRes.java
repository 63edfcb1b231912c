/*
 * Response adding no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.CuePost;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CuePostRes extends BaseRespond {

}

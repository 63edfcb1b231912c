/*
 * Response to the pocket ordering request; it adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.PocketList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PocketListOrderRes extends BaseRespond {

}

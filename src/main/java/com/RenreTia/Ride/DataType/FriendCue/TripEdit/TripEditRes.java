/*
 * Response to a trip edit; it adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.TripEdit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TripEditRes extends BaseRespond {

}

/*
 * Response with no fields of its own beyond BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueHide;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueHideRes extends BaseRespond {
}

/*
 * Response with nothing beyond BaseRespond's fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueMessageDel;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueMessageDelRes extends BaseRespond {
}

/*
 * Adds no fields, so its content is only what BaseRespond declares.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueEdit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueEditRes extends BaseRespond {
}

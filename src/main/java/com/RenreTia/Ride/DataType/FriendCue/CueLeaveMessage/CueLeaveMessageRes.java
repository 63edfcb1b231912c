/*
 * Response adding only a cueID to BaseRespond's fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueLeaveMessageRes extends BaseRespond {
    public String cueID; // encode
}

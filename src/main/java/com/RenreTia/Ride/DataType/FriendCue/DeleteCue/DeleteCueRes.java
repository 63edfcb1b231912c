/*
 * Response adding a message string and a cueID to BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.DeleteCue;

import com.RenreTia.Ride.DataType.BaseRespond;

public class DeleteCueRes extends BaseRespond {
    public String message;

    public String cueID; // encode
}

/*
 * Request carrying a cueID and a message string, plus BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CueLeaveMessageReq extends BaseRequest{
    public String cueID;

    public String message;
}

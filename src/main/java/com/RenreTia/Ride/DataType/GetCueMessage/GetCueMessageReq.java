/*
 * Request for the messages of one cue, selected by cueID, a mode code, a base string and a limit.
 */
package com.RenreTia.Ride.DataType.GetCueMessage;

import com.RenreTia.Ride.DataType.BaseRequest;

public class GetCueMessageReq extends BaseRequest {
    public String cueID;
    public int mode;
    public String base;
    public int limit;
}

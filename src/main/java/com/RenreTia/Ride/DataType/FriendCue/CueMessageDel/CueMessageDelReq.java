/*
 * Request carrying a cueID and a msgUID, on top of BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueMessageDel;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CueMessageDelReq extends BaseRequest {

    public String cueID;

    public String msgUID;

}

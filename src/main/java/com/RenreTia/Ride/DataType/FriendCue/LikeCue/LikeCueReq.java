/*
 * Request with a cueID and forceMode; left unset, forceMode is 0.
 */
package com.RenreTia.Ride.DataType.FriendCue.LikeCue;

import com.RenreTia.Ride.DataType.BaseRequest;

public class LikeCueReq extends BaseRequest {

    public String cueID;

    public int forceMode; // 0:不管，1:按讚, 2:取消按讚
}

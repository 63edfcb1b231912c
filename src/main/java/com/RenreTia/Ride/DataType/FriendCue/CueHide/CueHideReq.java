/*
 * Request naming a targetID with a mode code; an unset mode defaults to 0.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueHide;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CueHideReq extends BaseRequest {
    public String targetID;
    public int mode; // 1:隱藏name, 0:顯示name, 2:檢舉
}

/*
 * Request keyed by cueID; a mode left unset is 0, the removal code.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueSave;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CueSaveReq extends BaseRequest {
    public String cueID;
    public int mode; // 1:新增, 0:刪除
    public long saveTime;
}

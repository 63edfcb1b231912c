/*
 * Response returning a mode value with the same codes as CueSaveReq.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueSave;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueSaveRes extends BaseRespond {
    public int mode; // 1:新增, 0:刪除
}

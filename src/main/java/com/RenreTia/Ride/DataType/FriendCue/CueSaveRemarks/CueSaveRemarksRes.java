/*
 * Response with no fields beyond BaseRespond.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks;

import com.RenreTia.Ride.DataType.BaseRespond;

public class CueSaveRemarksRes extends BaseRespond {
}

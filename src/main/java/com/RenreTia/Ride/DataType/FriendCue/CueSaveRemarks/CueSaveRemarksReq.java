/*
 * Request pairing a cueID with a remarks string.
 */
package com.RenreTia.Ride.DataType.FriendCue.CueSaveRemarks;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CueSaveRemarksReq extends BaseRequest {

    public String cueID; // encode
    public String remarks;

}

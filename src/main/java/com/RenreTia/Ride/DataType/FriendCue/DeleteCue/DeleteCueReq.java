/*
 * Request holding only a cueID, plus BaseRequest's fields.
 */
package com.RenreTia.Ride.DataType.FriendCue.DeleteCue;

import com.RenreTia.Ride.DataType.BaseRequest;

public class DeleteCueReq extends BaseRequest {

    public String cueID; // encode

}

/*
 * Request that names one user to block by the ID in targetID.
 */
package com.RenreTia.Ride.DataType.UserBlock;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserBlockReq extends BaseRequest {
    public String targetID;
}

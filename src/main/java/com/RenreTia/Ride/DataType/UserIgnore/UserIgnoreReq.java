/*
 * Request that names one target user by ID, together with an int mode.
 */
package com.RenreTia.Ride.DataType.UserIgnore;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserIgnoreReq extends BaseRequest {
    public String targetID;
    public int mode;
}

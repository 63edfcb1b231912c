/*
 * Request carrying a single message string.
 */
package com.RenreTia.Ride.DataType.UserStatusUpdate;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserStatusUpdateReq extends BaseRequest {
    public String message;
}

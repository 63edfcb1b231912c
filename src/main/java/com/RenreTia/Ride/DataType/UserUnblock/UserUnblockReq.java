/*
 * Request listing target IDs as an array, unlike the single-ID block request.
 */
package com.RenreTia.Ride.DataType.UserUnblock;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserUnblockReq extends BaseRequest {
    public String[] targetID;
}

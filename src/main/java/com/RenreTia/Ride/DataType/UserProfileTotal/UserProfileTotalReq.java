/*
 * Request that names one visited user by the ID in visitedID.
 */
package com.RenreTia.Ride.DataType.UserProfileTotal;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserProfileTotalReq extends BaseRequest {
    public String visitedID;
}

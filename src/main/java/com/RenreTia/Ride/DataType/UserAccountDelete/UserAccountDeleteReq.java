/*
 * Account deletion request that adds nothing to the fields of BaseRequest.
 */
package com.RenreTia.Ride.DataType.UserAccountDelete;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserAccountDeleteReq extends BaseRequest {
}

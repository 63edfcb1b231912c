/*
 * Request that sets the nickName text for the user given by friendID.
 */
package com.RenreTia.Ride.DataType.UserNicknameEdit;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserNicknameEditReq extends BaseRequest {
    public String friendID;
    public String nickName;
}

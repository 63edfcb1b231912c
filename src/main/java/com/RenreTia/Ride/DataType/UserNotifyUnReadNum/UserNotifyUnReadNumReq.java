/*
 * Request whose two fields start with fixed defaults on every new instance.
 */
package com.RenreTia.Ride.DataType.UserNotifyUnReadNum;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserNotifyUnReadNumReq extends BaseRequest {
    /**
     * Private, with no accessor in this class, so code outside it cannot change the value.
     */
    private int clientType = 1;
    public String version = "1.10.100";
}

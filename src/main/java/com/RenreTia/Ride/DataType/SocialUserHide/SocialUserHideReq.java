/*
 * Request to hide the user given by targetID.
 */
package com.RenreTia.Ride.DataType.SocialUserHide;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SocialUserHideReq extends BaseRequest {
    public String targetID;
}

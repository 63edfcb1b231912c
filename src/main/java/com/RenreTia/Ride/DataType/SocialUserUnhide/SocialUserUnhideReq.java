/*
 * Request to unhide the user given by targetID, mirroring SocialUserHideReq.
 */
package com.RenreTia.Ride.DataType.SocialUserUnhide;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SocialUserUnhideReq extends BaseRequest {
    public String targetID;
}

/*
 * Social-list request sending phone numbers and Facebook IDs to match, plus a mode.
 */
package com.RenreTia.Ride.DataType.SocialList;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SocialListReq extends BaseRequest {

    public String[] phones;

    public String[] facebookIDs;

    public int mode;
}

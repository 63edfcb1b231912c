/*
 * Account merge request naming the merged and kept user IDs, an integer mode, and a phone country
 * and number.
 */
package com.RenreTia.Ride.DataType.UserAccountMerge;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserAccountMergeReq extends BaseRequest {
    public String mergedUID;
	public String keepUID;		// 要被保留的 UID
    public int mode;
    public String phoneCountry;
    public String phoneNumber;
}

/*
 * Profile update request holding a name, contact and photo strings that start out null, and two
 * visibility flags.
 */
package com.RenreTia.Ride.DataType.UpdatePersonalInfo;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UpdatePersonalInfoReq extends BaseRequest {
	public String name;
	public String email = null;
	public String phone = null;
	public String photo = null;
	public String wallPhoto = null;
	public boolean isPhonePublic;
	public boolean isEmailPublic;
}

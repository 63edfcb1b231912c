/*
 * Response with no fields beyond those from BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserPhoneVerify;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserPhoneVerifyRes extends BaseRespond {


}

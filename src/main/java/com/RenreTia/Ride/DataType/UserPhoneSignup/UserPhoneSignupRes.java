/*
 * Response adding nothing beyond the fields that BaseRespond provides.
 */
package com.RenreTia.Ride.DataType.UserPhoneSignup;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserPhoneSignupRes extends BaseRespond {


}

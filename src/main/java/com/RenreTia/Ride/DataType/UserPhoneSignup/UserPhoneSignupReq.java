/*
 * Request carrying a phone country and a phone number, both as strings.
 */
package com.RenreTia.Ride.DataType.UserPhoneSignup;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserPhoneSignupReq extends BaseRequest {
    public String phoneCountry;
    public String phoneNumber;
}

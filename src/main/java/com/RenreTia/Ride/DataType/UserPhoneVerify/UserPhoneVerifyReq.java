/*
 * Request carrying a phone country, a phone number and a code, all as strings.
 */
package com.RenreTia.Ride.DataType.UserPhoneVerify;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserPhoneVerifyReq extends BaseRequest {
    public String phoneCountry;
    public String phoneNumber;
    public String code;
}

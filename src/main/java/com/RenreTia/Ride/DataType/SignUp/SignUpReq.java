/*
 * Guest sign-up request carrying email, a structured Phone, password and kind on top of
 * GuestRequest.
 */
package com.RenreTia.Ride.DataType.SignUp;

import com.RenreTia.Ride.DataType.GuestRequest;

public class SignUpReq extends GuestRequest {
    public String email;
    public Phone phone;
    public String password;
    public int kind;
}

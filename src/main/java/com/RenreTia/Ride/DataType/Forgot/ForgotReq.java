/*
 * Request for the forgot flow, carrying an email, a phone and an integer kind.
 */
package com.RenreTia.Ride.DataType.Forgot;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class ForgotReq extends RequestWithGuest {
    public String email;
    public Phone phone;
    public int kind;
}

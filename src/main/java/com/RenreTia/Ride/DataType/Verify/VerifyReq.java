/*
 * Verify request extending RequestWithGuest; it holds a kind, a uid, a Platform, a Uids array, an
 * email, a code and a Phone.
 */
package com.RenreTia.Ride.DataType.Verify;

import com.RenreTia.Ride.DataType.RequestWithGuest;

public class VerifyReq extends RequestWithGuest {
    public int kind;
    public String uid;
    public Platform platform;
    public Uids[] uids;
    public String email;
    public String code;
    public Phone phone;
}

/*
 * Carries an integer status and an array of error messages.
 */
package com.RenreTia.Ride.DataType;

public class BaseRespond {
    public String[] errMsgs;
    public int status;
}

/*
 * Phone value with an int country field and the number kept as a String, used by SignUpReq.
 */
package com.RenreTia.Ride.DataType.SignUp;

public class Phone {
    public int country;
    public String number;
}

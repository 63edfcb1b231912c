/*
 * Phone number split into an integer country code and a number string.
 */
package com.RenreTia.Ride.DataType.Forgot;

public class Phone {
    public int country;
    public String number;
}

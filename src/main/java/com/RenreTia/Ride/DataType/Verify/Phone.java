/*
 * Phone value with a numeric country field and the number as text.
 */
package com.RenreTia.Ride.DataType.Verify;

public class Phone {
    public int country;
    public String number;
}

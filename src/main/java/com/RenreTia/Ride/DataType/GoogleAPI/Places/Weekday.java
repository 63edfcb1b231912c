/*
 * Pair of strings holding a week label and its period.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

public class Weekday {
    public String week;
    public String period;
}

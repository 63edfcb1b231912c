/*
 * Pair of display text and an integer value; Step uses it for its distance and duration.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Directions;

public class Value {
    public String text;
    public int value;
}

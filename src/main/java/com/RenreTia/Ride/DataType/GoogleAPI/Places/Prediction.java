/*
 * One autocomplete prediction with its description text and an integer distance_meters value.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

public class Prediction {
    public String description;
    public int distance_meters;
}

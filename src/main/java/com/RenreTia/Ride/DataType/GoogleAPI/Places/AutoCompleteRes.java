/*
 * Autocomplete response that wraps a status string and an array of predictions inside a static
 * Result class.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

public class AutoCompleteRes {
    public Result result;

    public static class Result {
        public String status;

        public Prediction[] predictions;
    }
}

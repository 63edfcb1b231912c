/*
 * Geocoding response that keeps only the place id of each result in an array.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

public class PlacesGeocodingRes {
    public Result[] results;

    public class Result {
        public String place_id ;
    }
}

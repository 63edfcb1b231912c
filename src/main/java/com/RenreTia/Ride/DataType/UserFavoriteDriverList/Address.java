/*
 * Latitude and longitude pair, used as a Driver's position.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriverList;

public class Address {
    public double lat;
    public double lng;
}

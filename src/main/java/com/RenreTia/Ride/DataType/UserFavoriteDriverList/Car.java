/*
 * Car details: a brand, a seat count and a release date kept as text.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriverList;

public class Car {
    public String brand;
    public int seatNum;
    public String releaseDate;
}

/*
 * Response of eight counts: favoriteDrivers is a long, and the other seven are ints, each
 * defaulting to zero.
 */
package com.RenreTia.Ride.DataType.UserProfileTotal;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserProfileTotalRes extends BaseRespond {
    public int pocket;
    public int train;
    public int bus;
    public int mrt;
    public int bike;
    public int collection;
    public int trip;
    public long favoriteDrivers;
}

/*
 * Serializable place with a name, IDs, coordinates, rating, reviews, remark, address, distance and
 * a gone flag, and every field is serializable as well.
 */
package com.RenreTia.Ride.DataType.FriendCue;

import java.io.Serializable;

public class Place implements Serializable {
    public String name;
    public String[] placeID;
    public double[] latlng;
    public double rating;
    public int reviews;
    public String remark;
    public String address;
    public float distance;
    public boolean gone;
}

/*
 * A point with latitude, longitude and an address string, used for route ends.
 */
package com.RenreTia.Ride.DataType.PassengerOrderChatList;

/**
 * {
 *         "lat": 25.02336,
 *         "lng": 121.45283,
 *         "address": "國立臺北科技大學"
 *       }
 */
public class Address {
    public double lat;
    public double lng;
    public String address;
}

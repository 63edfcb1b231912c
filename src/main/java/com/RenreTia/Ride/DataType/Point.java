/*
 * Serializable location: address text in two languages plus latitude and longitude.
 */
package com.RenreTia.Ride.DataType;

import java.io.Serializable;

public class Point implements Serializable {
    public String address;
    public String address_En;
    public Double lat;
    public Double lng; //經度
}

/*
 * Bus station marker for map clustering that holds a fixed position and station details. It
 * returns no title and gives the station ID as its snippet.
 */
package com.RenreTia.Ride.DataType.ClusterItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Bus implements ClusterItem {
    private final LatLng mPosition;
    public String stationID;
    public String address;
    public String name;
    public int type;
    public int region;
    public String nameEn;

    /**
     * Address is not a parameter, so it stays null until it is assigned directly.
     */
    public Bus(LatLng mPosition, String stationID, String name, int type, int region, String nameEn) {
        this.mPosition = mPosition;
        this.stationID = stationID;
        this.name = name;
        this.type = type;
        this.region = region;
        this.nameEn = nameEn;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return stationID;
    }
}

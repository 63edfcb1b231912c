/*
 * Bike station marker for map clustering that holds a fixed position plus station ID, names,
 * region, rent and return counts and a service type. To the clustering library it gives only its
 * position, with no title or snippet.
 */
package com.RenreTia.Ride.DataType.ClusterItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Bicycle implements ClusterItem {
    /**
     * Final, so the marker position cannot change after construction.
     */
    private final LatLng mPosition;
    public String stationID;
    public String name;
    public int region;
    public String address;
    public int availableRent;
    public int availableReturn;
    public String nameEn;
    public int serviceType;

    /**
     * Arguments come with address before region, unlike the field order, so callers must pass them
     * in this order.
     */
    public Bicycle(LatLng mPosition, String stationID, String name,String address, int region, int availableRent,int availableReturn, String nameEn, int serviceType) {
        this.mPosition = mPosition;
        this.stationID = stationID;
        this.name = name;
        this.region = region;
        this.address = address;
        this.availableRent =availableRent;
        this.availableReturn =availableReturn;
        this.nameEn = nameEn;
        this.serviceType = serviceType;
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
        return null;
    }
}

/*
 * Orders place predictions by handing each comparison to
 * Places.AutoCompleteTask.compareByDistance, shared through one instance because the constructor
 * is private.
 */
package com.RenreTia.Ride.Tools.GoogleAPI;

import com.RenreTia.Ride.DataType.GoogleAPI.Places.Prediction;

import java.util.Comparator;

public final class PlacesAutoCompleteTaskComparator implements Comparator<Prediction> {
    public static final PlacesAutoCompleteTaskComparator INSTANCE = new PlacesAutoCompleteTaskComparator();

    private PlacesAutoCompleteTaskComparator() {
    }

    @Override
    public final int compare(Prediction a, Prediction b) {
        return Places.AutoCompleteTask.compareByDistance(a, b);
    }
}

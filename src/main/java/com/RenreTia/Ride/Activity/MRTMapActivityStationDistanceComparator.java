package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationMetro.Station;

import java.util.Comparator;

/**
 * A stateless comparator for metro stations used by the distance calculation. One shared INSTANCE
 * is enough, so the constructor is private.
 */
public final class MRTMapActivityStationDistanceComparator implements Comparator {
    /**
     * The instance is created once, when the class loads, and holds no fields. Sharing it between
     * threads adds no state of its own.
     */
    public static final MRTMapActivityStationDistanceComparator INSTANCE = new MRTMapActivityStationDistanceComparator();

    private MRTMapActivityStationDistanceComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Nearest first (used by calcStationDistance); both elements must be Station.
        return Float.compare(((Station) obj).distance, ((Station) obj2).distance);
    }
}

/*
 * Ranks metro stations by their stored distance, nearest first; Float.compare places NaN after all
 * numbers and -0.0 before 0.0.
 */
package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationMetro.Station;

import java.util.Comparator;

public final class MRTMapActivityStationDistanceComparator implements Comparator<Station> {
    /**
     * Stateless, so one shared instance serves every sort.
     */
    public static final MRTMapActivityStationDistanceComparator INSTANCE = new MRTMapActivityStationDistanceComparator();

    private MRTMapActivityStationDistanceComparator() {
    }

    @Override
    public final int compare(Station a, Station b) {
        // Nearest first (used by calcStationDistance).
        return Float.compare(a.distance, b.distance);
    }
}

package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationTrain.Station;

import java.util.Comparator;

/**
 * A stateless comparator for train Station objects. It is exposed only as the shared INSTANCE, and
 * its constructor is private.
 */
public final class RailMapActivityStationComparator implements Comparator<Station> {
    /**
     * Created once, when the class loads. It carries no fields, so one instance serves every sort.
     */
    public static final RailMapActivityStationComparator INSTANCE = new RailMapActivityStationComparator();

    private RailMapActivityStationComparator() {
    }

    @Override
    public final int compare(Station a, Station b) {
        // Nearest first (used for the default station list), over train Station objects.
        return Double.compare(a.distance, b.distance);
    }
}

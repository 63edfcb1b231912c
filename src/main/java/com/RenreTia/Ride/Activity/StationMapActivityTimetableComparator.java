/*
 * Sorts metro timetable entries by arrival time, earliest first, through one shared stateless
 * INSTANCE. Each "HH:mm" ArrivalTime is turned into minutes after midnight, and the two totals are
 * compared.
 */
package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;

import java.util.Comparator;

public final class StationMapActivityTimetableComparator implements Comparator<MetroStationTimeTable.Timetable> {
    public static final StationMapActivityTimetableComparator INSTANCE = new StationMapActivityTimetableComparator();

    private StationMapActivityTimetableComparator() {
    }

    @Override
    public final int compare(MetroStationTimeTable.Timetable t1, MetroStationTimeTable.Timetable t2) {
        // Earliest arrival ("HH:mm" as minutes) first, for the station activity.
        int minutes1, minutes2;
        // Characters 0–1 are hours and 3–4 are minutes, so "23:59" gives 1439; a non-numeric part
        // throws NumberFormatException.
        minutes1 = (Integer.parseInt(t1.ArrivalTime.substring(0, 2)) * 60) + Integer.parseInt(t1.ArrivalTime.substring(3, 5));
        minutes2 = (Integer.parseInt(t2.ArrivalTime.substring(0, 2)) * 60) + Integer.parseInt(t2.ArrivalTime.substring(3, 5));

        return Integer.compare(minutes1, minutes2);
    }
}

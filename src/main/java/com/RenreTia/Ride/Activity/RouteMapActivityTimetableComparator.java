/*
 * Orders metro timetable entries by ArrivalTime, earliest first, through one shared stateless
 * instance. The time is read as minutes after midnight, taking a two-digit hour from characters
 * 0–1 and minutes from characters 3–4.
 */
package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;

import java.util.Comparator;

public final class RouteMapActivityTimetableComparator implements Comparator<MetroStationTimeTable.Timetable> {
    public static final RouteMapActivityTimetableComparator INSTANCE = new RouteMapActivityTimetableComparator();

    private RouteMapActivityTimetableComparator() {
    }

    /**
     * For example, "07:45" gives 7*60+45 = 465, which sorts before "08:05" at 485; text shorter
     * than five characters throws.
     */
    @Override
    public final int compare(MetroStationTimeTable.Timetable t1, MetroStationTimeTable.Timetable t2) {
        // Earliest arrival ("HH:mm" as minutes) first, for the route activity.
        return Integer.compare(Integer.parseInt(t1.ArrivalTime.substring(0, 2)) * 60 + Integer.parseInt(t1.ArrivalTime.substring(3, 5)), Integer.parseInt(t2.ArrivalTime.substring(0, 2)) * 60 + Integer.parseInt(t2.ArrivalTime.substring(3, 5)));
    }
}

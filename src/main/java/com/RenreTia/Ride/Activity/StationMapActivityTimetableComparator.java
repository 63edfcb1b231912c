package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;

import java.util.Comparator;

/**
 * Orders MetroStationTimeTable.Timetable entries for the station activity. It is stateless and
 * exposed only as INSTANCE.
 */
public final class StationMapActivityTimetableComparator implements Comparator {
    /**
     * Single shared instance, created when the class loads. It has no fields to guard.
     */
    public static final StationMapActivityTimetableComparator INSTANCE = new StationMapActivityTimetableComparator();

    private StationMapActivityTimetableComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Earliest arrival ("HH:mm" as minutes) first, for the station activity.
        // Non-Timetable elements throw ClassCastException.
        MetroStationTimeTable.Timetable timetable = (MetroStationTimeTable.Timetable) obj, t1 = (MetroStationTimeTable.Timetable) obj2;
        int timetableTimeTemp, t1TimeTemp;
        timetableTimeTemp = (Integer.parseInt(timetable.ArrivalTime.substring(0, 2)) * 60) + Integer.parseInt(timetable.ArrivalTime.substring(3, 5));
        t1TimeTemp = (Integer.parseInt(t1.ArrivalTime.substring(0, 2)) * 60) + Integer.parseInt(t1.ArrivalTime.substring(3, 5));

        return Integer.compare(timetableTimeTemp, t1TimeTemp);
    }
}

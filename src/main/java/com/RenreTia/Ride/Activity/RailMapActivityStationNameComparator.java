/*
 * Comparator that puts stations whose filtered Chinese name contains the search text ahead of
 * those that do not, and treats all other pairs as equal.
 */
package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationTrain.Station;

import java.util.Comparator;

/**
 * Orders train Station objects, from the StationTrain package rather than the metro one, against a
 * search string, normalised with the activity's filterString.
 */
public final class RailMapActivityStationNameComparator implements Comparator<Station> {
    /**
     * Needed for filterString, an instance method of the activity. A null activity makes
     * compare() throw NullPointerException.
     */
    public final RailMapActivity activity;
    /**
     * Compared as given; only the station names pass through filterString here.
     */
    public final String searchText;

    /**
     * If only b's name matches, 1 is returned and b sorts first; if only a's name matches, -1 puts
     * a first.
     */
    @Override
    public final int compare(Station a, Station b) {
        // Chinese-name matches first (used by the station search box). Takes the train Station
        // type, not the metro one.
        if (!activity.filterString(a.name.Zh_tw).contains(searchText) && activity.filterString(b.name.Zh_tw).contains(searchText))
            return 1;
        else if (activity.filterString(a.name.Zh_tw).contains(searchText) && !activity.filterString(b.name.Zh_tw).contains(searchText))
            return -1;
        // When both match or neither does, they are equal, so a stable sort keeps their earlier
        // order within each group.
        return 0;
    }

    /**
     * The search string is fixed per instance, so a new comparator is built for each text change.
     */
    public RailMapActivityStationNameComparator(RailMapActivity activity, String str) {
        this.activity = activity;
        this.searchText = str;
    }
}

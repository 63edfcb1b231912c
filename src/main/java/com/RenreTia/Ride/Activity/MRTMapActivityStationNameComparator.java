/*
 * Ranks metro stations for a search. A station whose filtered Chinese name contains the search
 * text comes before one whose name does not, and only when the names tie does the filtered address
 * decide. Stations that match on both fields or on neither compare equal, so a stable sort keeps
 * their prior order.
 */
package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationMetro.Station;

import java.util.Comparator;

/**
 * Orders metro Station objects against a search string, normalised with the activity's
 * filterString.
 */
public final class MRTMapActivityStationNameComparator implements Comparator<Station> {
    public final MRTMapActivity activity;
    /**
     * The search text is used as given; only the station fields pass through filterString.
     */
    public final String searchText;

    @Override
    public final int compare(Station o1, Station o2) {
        // Name matches first, then address matches (used by the station search box).
        int result = 0;
        if (activity.filterString(o1.name.Zh_tw).contains(searchText) && !activity.filterString(o2.name.Zh_tw).contains(searchText)) {
            result = -1;
        } else if (!activity.filterString(o1.name.Zh_tw).contains(searchText) && activity.filterString(o2.name.Zh_tw).contains(searchText)) {
            result = 1;
        }

        // The address is checked only on a name tie; for example, if neither name matches but only
        // o2's address does, the result is 1.
        if (result == 0) {
            if (activity.filterString(o1.address).contains(searchText) && !activity.filterString(o2.address).contains(searchText)) {
                result = -1;
            } else if (!activity.filterString(o1.address).contains(searchText) && activity.filterString(o2.address).contains(searchText)) {
                result = 1;
            }
        }
        return result;
    }

    public MRTMapActivityStationNameComparator(MRTMapActivity activity, String str) {
        this.activity = activity;
        this.searchText = str;
    }
}

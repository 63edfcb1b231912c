package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.RouteBus.Route;

import java.util.Comparator;

/**
 * Orders Route objects for a given search text.
 */
public final class BusMapActivityRouteComparator implements Comparator<Route> {
    public final CharSequence searchText;

    @Override
    public final int compare(Route route1, Route route2) {
        // Routes whose Chinese name contains the search text go first (used by setRouteChild).
        if (!route1.name.Zh_tw.contains(searchText) && route2.name.Zh_tw.contains(searchText)) {
            return 1;
        } else if (route1.name.Zh_tw.contains(searchText) && !route2.name.Zh_tw.contains(searchText)) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * The text is stored as given, without a copy. If a mutable CharSequence is changed during a
     * sort, the ordering may become inconsistent.
     */
    public BusMapActivityRouteComparator(CharSequence charSequence) {
        this.searchText = charSequence;
    }
}

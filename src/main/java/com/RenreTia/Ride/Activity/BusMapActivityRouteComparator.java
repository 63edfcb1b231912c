package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.RouteBus.Route;

import java.util.Comparator;

/**
 * Orders Route objects for a given search text. It is a raw Comparator, so handing it anything
 * other than a Route fails with a ClassCastException.
 */
public final class BusMapActivityRouteComparator implements Comparator {
    public final CharSequence searchText;

    @Override
    public final int compare(Object obj, Object obj2) {
        // Routes whose Chinese name contains the search text go first (used by setRouteChild).
        Route product1 = (Route) obj, product2 = (Route) obj2;
        if (!product1.name.Zh_tw.contains(searchText) && product2.name.Zh_tw.contains(searchText)) {
            return 1;
        } else if (product1.name.Zh_tw.contains(searchText) && !product2.name.Zh_tw.contains(searchText)) {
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

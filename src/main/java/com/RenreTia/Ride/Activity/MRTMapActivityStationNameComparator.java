package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationMetro.Station;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

import unnamed.$r8$wrapper$java$util$function$Function$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToIntFunction$_V_WRP;
import unnamed.$r8$wrapper$java$util$function$ToLongFunction$_V_WRP;

/**
 * Orders metro Station objects against a search string. The actual rule is a method on the text
 * watcher instance held here, not a static one.
 */
public final class MRTMapActivityStationNameComparator implements Comparator {
    public final MRTMapActivity$1 textWatcher;
    public final String searchText;

    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast to Station, so passing any other element type throws
        // ClassCastException. The watcher must be non-null, or this call throws
        // NullPointerException.
        return this.textWatcher._lambda$onTextChanged$0$MRTMapActivity$1(this.searchText, (Station) obj, (Station) obj2);
    }

    /**
     * Each new search string needs a new comparator instance, because both fields are final.
     */
    public MRTMapActivityStationNameComparator(MRTMapActivity$1 watcher, String str) {
        this.textWatcher = watcher;
        this.searchText = str;
    }

    @Override
    public Comparator reversed() {
        // Reversed order comes from the j$ helper and still calls compare() on this instance.
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparing(java.util.function.Function function) {
        // Converts the java.util.function argument to the j$ type, then reuses the j$ overload, so
        // both forms behave the same.
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
    }

    @Override
    public Comparator thenComparing(java.util.function.Function function, Comparator comparator) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function), comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    @Override
    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction toDoubleFunction) {
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(toDoubleFunction));
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    @Override
    public Comparator thenComparingInt(java.util.function.ToIntFunction toIntFunction) {
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(toIntFunction));
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }

    @Override
    public Comparator thenComparingLong(java.util.function.ToLongFunction toLongFunction) {
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(toLongFunction));
    }
}

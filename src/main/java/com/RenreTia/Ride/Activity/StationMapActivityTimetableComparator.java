package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.Transport.Metro.MetroStationTimeTable;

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
        // The rule comes from StationMapActivity, not RouteMapActivity. The two timetable
        // comparators may order the same entries differently, so they should not be swapped for
        // each other. Non-Timetable elements throw ClassCastException.
        return StationMapActivity._lambda$null$20((MetroStationTimeTable.Timetable) obj, (MetroStationTimeTable.Timetable) obj2);
    }

    @Override
    public Comparator reversed() {
        // Reversed and chained comparators come from the j$ helper and call compare() above.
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
        // Wraps java.util.function arguments into j$ types so both overload families share one
        // implementation.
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
        // Same conversion for a double key before chaining.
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

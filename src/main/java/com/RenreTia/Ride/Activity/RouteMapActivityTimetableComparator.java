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
 * Orders metro timetable entries (MetroStationTimeTable.Timetable). It is stateless, so only the
 * shared INSTANCE exists.
 */
public final class RouteMapActivityTimetableComparator implements Comparator {
    /**
     * Built once, when the class loads. The private constructor below prevents further instances.
     */
    public static final RouteMapActivityTimetableComparator INSTANCE = new RouteMapActivityTimetableComparator();

    private RouteMapActivityTimetableComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Delegates to the route activity's static method. Elements of any other type throw
        // ClassCastException. This rule is separate from the station activity's timetable
        // comparator, even though the element type is the same.
        return RouteMapActivity._lambda$null$13((MetroStationTimeTable.Timetable) obj, (MetroStationTimeTable.Timetable) obj2);
    }

    @Override
    public Comparator reversed() {
        // Reversing returns a new j$ helper comparator and leaves this instance unchanged.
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
        // Converts the java.util.function argument to the j$ type so chaining takes one path.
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
        // Same conversion for a double key before delegating to the j$ overload.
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

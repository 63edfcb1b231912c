package com.RenreTia.Ride.Activity;

import com.RenreTia.Ride.DataType.StationTrain.Station;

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
 * Orders train Station objects, from the StationTrain package rather than the metro one, against a
 * search string. The rule lives on the held text watcher instance.
 */
public final class RailMapActivity2StationNameComparator implements Comparator {
    /**
     * Needed because the ordering method is an instance method of the watcher. A null watcher
     * makes compare() throw NullPointerException.
     */
    public final RailMapActivity$2 textWatcher;
    public final String searchText;

    @Override
    public final int compare(Object obj, Object obj2) {
        // Casts to the train Station type, so metro stations passed here throw ClassCastException.
        return this.textWatcher._lambda$onTextChanged$0$RailMapActivity$2(this.searchText, (Station) obj, (Station) obj2);
    }

    /**
     * The search string is fixed per instance, so a new comparator is built for each text change.
     */
    public RailMapActivity2StationNameComparator(RailMapActivity$2 watcher, String str) {
        this.textWatcher = watcher;
        this.searchText = str;
    }

    @Override
    public Comparator reversed() {
        // The j$ helper builds the reversed and chained forms around this comparator.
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
        // Converts java.util.function arguments to the j$ form, keeping one code path.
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

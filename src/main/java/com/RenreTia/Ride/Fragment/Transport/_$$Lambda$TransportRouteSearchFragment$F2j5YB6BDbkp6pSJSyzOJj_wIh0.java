package com.RenreTia.Ride.Fragment.Transport;

import com.RenreTia.Ride.DataType.Transport.Bus.BusPassingStation;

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
 * Single shared Comparator that orders BusPassingStation values by
 * TransportRouteSearchFragment._lambda$null$29. It holds no state, so INSTANCE can be reused
 * anywhere.
 */
public final class _$$Lambda$TransportRouteSearchFragment$F2j5YB6BDbkp6pSJSyzOJj_wIh0 implements Comparator {
    public static final _$$Lambda$TransportRouteSearchFragment$F2j5YB6BDbkp6pSJSyzOJj_wIh0 INSTANCE = new _$$Lambda$TransportRouteSearchFragment$F2j5YB6BDbkp6pSJSyzOJj_wIh0();

    private _$$Lambda$TransportRouteSearchFragment$F2j5YB6BDbkp6pSJSyzOJj_wIh0() {
    }

    /**
     * The default Comparator methods delegate to the Comparator$_CC helpers, so chaining works on
     * platforms without those defaults.
     */
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    public Comparator thenComparing(Comparator other) {
        return Comparator$_CC.$default$thenComparing(this, other);
    }

    /**
     * The java.util.function overloads convert their argument to the j$ type and reuse the j$
     * overload, so both kinds of argument behave the same.
     */
    public Comparator thenComparing(java.util.function.Function function) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
    }

    public Comparator thenComparing(java.util.function.Function function, Comparator comparator) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function), comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction toDoubleFunction) {
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(toDoubleFunction));
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    public Comparator thenComparingInt(java.util.function.ToIntFunction toIntFunction) {
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(toIntFunction));
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }

    public Comparator thenComparingLong(java.util.function.ToLongFunction toLongFunction) {
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(toLongFunction));
    }

    /**
     * Both arguments are cast to BusPassingStation; any other type throws ClassCastException.
     */
    public final int compare(Object obj, Object obj2) {
        return TransportRouteSearchFragment._lambda$null$29((BusPassingStation) obj, (BusPassingStation) obj2);
    }
}

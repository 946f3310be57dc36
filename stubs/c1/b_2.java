/*
 * Stand-in for the Flutter engine's method call (the engine is a host that does not run here):
 * the method name and the call's argument map, as SerialPrinter reads them.
 */
package c1;

import java.util.Map;

public final class b_2 {
    /** The method name. */
    public final Object f;
    public final Object arguments;

    public b_2(String method, Object arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** One argument of the call's argument map, or null when there is none. */
    public final Object z(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}

package x1;

import app.result.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps built from pairs. */
public final class n_2 {
    private n_2() {
    }

    /** A map of the pairs' entries, keys in the given order. */
    public static Map<Object, Object> x(Pair[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}

package collections;

import app.result.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps built from pairs. */
public final class MapFactory {
    private MapFactory() {
    }

    /** A map of the pairs' entries, keys in the given order. */
    public static Map<Object, Object> mapOf(Pair[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}

package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Fixed lists. */
public final class ListFactory {
    private ListFactory() {
    }

    /** A fixed list of the array's items. */
    public static <T> List<T> listOf(T[] items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}

package x1;

import java.util.Collection;

/** Collection sizes. */
public final class e_2 {
    private e_2() {
    }

    /** The size of a collection, to presize a list built from it. */
    public static int x(Collection<?> items) {
        return items.size();
    }
}

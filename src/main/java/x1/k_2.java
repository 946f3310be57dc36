package x1;

import java.util.Collections;
import java.util.List;

/** The empty list. */
public final class k_2 {
    public static final List e = Collections.emptyList();

    private k_2() {
    }
}

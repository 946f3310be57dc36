/*
 * Holds one shared empty set from Collections, typed as a raw Set.
 */
package collections;

import java.util.Collections;
import java.util.Set;

/** The empty set. */
public final class EmptySetInstance {
    public static final Set INSTANCE = Collections.emptySet();

    private EmptySetInstance() {
    }
}

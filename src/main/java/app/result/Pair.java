/*
 * Immutable holder of two values, compared and hashed by both components in order.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** 二元组。 */
public final class Pair implements Serializable {
    /**
     * Either side may be null. Equality uses Intrinsics.areEqual, and a null side hashes as 0. For example,
     * ("a", null) hashes to 97*31 = 3007.
     */
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        // Same-reference shortcut; otherwise both sides must match in order, so ("a","b") differs
        // from ("b","a").
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        if (!Intrinsics.areEqual(first, other.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object first = this.first;
        // Order matters: ("a","b") hashes to 97*31+98 = 3105, while ("b","a") gives 98*31+97 =
        // 3135.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        Object second = this.second;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Null sides print as null, e.g. "(a, null)".
        return "(" + first + ", " + second + ")";
    }
}

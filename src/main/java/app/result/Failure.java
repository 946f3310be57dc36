/*
 * Holds a thrown exception as a value, with equality and hashing delegated to it.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** 失败结果，包装一个异常。 */
public final class Failure implements Serializable {
    public final Throwable exception;

    /**
     * The exception must be non-null, since hashCode dereferences it.
     */
    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object o) {
        // Only another Failure can be equal, compared with Intrinsics.areEqual.
        if (o instanceof Failure) {
            Throwable other = ((Failure) o).exception;
            // Unless the exception class overrides equals, two wrappers match only when they hold
            // the same exception object.
            if (Intrinsics.areEqual(exception, other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + exception + ")";
    }
}

/*
 * Computes a value on first request and caches it, using a sentinel for the unset state. Once the
 * value is set, reads of the volatile field take no lock; an unset value is checked again under
 * the lock.
 */
package app.result;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;

/** 线程安全的延迟初始化值，首次读取时在锁内计算。 */
public final class Lazy implements Serializable {
    public Function0 initializer;
    public volatile Object value;
    public final Object lock;

    public Lazy(Function0 initializer) {
        this.initializer = initializer;
        value = UninitializedValue.INSTANCE;
        // The lock is the instance itself, so outside code that synchronizes on it contends with
        // initialization.
        lock = this;
    }

    public final Object getValue() {
        Object v1 = value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (v1 != uninitialized) {
            return v1;
        }
        Object v2;
        synchronized (lock) {
            // Rechecked under the lock so that two racing threads run the initializer once; a null
            // result is stored and returned like any other value.
            v2 = value;
            if (v2 == uninitialized) {
                Function0 init = initializer;
                v2 = init.invoke();
                value = v2;
                // Cleared only after success. If invoke() throws, value stays uninitialized and the
                // next call retries.
                initializer = null;
            }
        }
        return v2;
    }

    @Override
    public final String toString() {
        // getValue is called only when the value is already set, so printing never runs the
        // initializer.
        if (value != UninitializedValue.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}

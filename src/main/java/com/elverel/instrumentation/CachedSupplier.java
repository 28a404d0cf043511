/*
 * Wraps a supplier and hands back its last result until that result is more than the given number
 * of milliseconds old; the next get after that calls the supplier again. The value and its capture
 * time travel together in one immutable holder that is swapped through a volatile field, so a
 * reader always sees a matching pair.
 */
package com.elverel.instrumentation;

import java.util.function.Supplier;

class CachedSupplier<T> implements Supplier<T> {
    private final Supplier<T> m_supplier;
    private final long m_expirationMilliseconds;
    /**
     * The starting holder carries timestamp zero, so the first get finds it expired and loads a
     * real value.
     */
    private volatile TimestampedValue<T> m_timestampedValue = new TimestampedValue<>(null, 0);

    CachedSupplier(final Supplier<T> supplier,final long expirationMilliseconds) {
        m_supplier = supplier;
        m_expirationMilliseconds = expirationMilliseconds;
    }

    @Override
    public T get() {
        if(m_timestampedValue.isOlderThan(m_expirationMilliseconds)) {
            m_timestampedValue = new TimestampedValue<T>(m_supplier.get());
        }
        return m_timestampedValue.m_value;
    }

    private static class TimestampedValue<T> {
        private final T m_value;
        private final long m_timestamp;

        TimestampedValue(final T value) {
            this(value, System.currentTimeMillis());
        }

        TimestampedValue(final T value, final long timestamp) {
            m_value = value;
            m_timestamp = timestamp;
        }

        boolean isOlderThan(final long millis){
            // The comparison is strict: with an expiration of 1000 and a timestamp of 5000, the
            // value counts as stale from time 6001 on.
            return (System.currentTimeMillis() - millis) > m_timestamp;
        }
    }
}

/*
 * Computes a value from a supplier once, on the first get(), and caches it; initialized() checks
 * this without computing.
 */
package com.dorviza.cloud.core.utiljava.core.jvm;

import java.util.function.Supplier;

public class ObservableLazy<T> implements Supplier<T>
{
    private final Supplier<? extends T> supplier;

    public static <T> ObservableLazy<T> of(Supplier<? extends T> supplier)
    {
        return new ObservableLazy<>(supplier);
    }
    
    private final Object LOCK = new Object();
    private volatile boolean _initialized = false;
    private T value = null;
    ObservableLazy(Supplier<? extends T> supplier)
    {
        this.supplier = supplier;
    }

    public boolean initialized()
    {
        return _initialized;
    }
    
    public T get()
    {
        // Double-checked locking: the volatile flag is written after value, so a thread that sees
        // it true also sees value without locking.
        if (! _initialized) {
            synchronized(LOCK) {
                if (! _initialized) {
                    value = supplier.get();
                    _initialized = true;
                }
            }
        }
        return value;
    }
}

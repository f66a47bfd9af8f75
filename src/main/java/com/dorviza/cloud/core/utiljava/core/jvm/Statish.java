package com.dorviza.cloud.core.utiljava.core.jvm;

import java.util.function.Supplier;

/**
 * Represents a supplier that is expected to be a single value at runtime.
 * 
 * During debug mode, it otherwise behaves like a supplier. In non-debug mode, it is a single value static.
 */
public interface Statish<T> extends Supplier<T>
{
    public static <T> Statish<T> statish(Supplier<T> supplier)
    {
        return StatishImpl.make(supplier);
    }

    /**
     * True when get() returns one value computed at creation. False when the supplier runs on
     * every call.
     */
    boolean isConstant();

    default T apply()
    {
        return get();
    }
}

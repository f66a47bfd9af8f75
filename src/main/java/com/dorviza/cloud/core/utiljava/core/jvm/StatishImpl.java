package com.dorviza.cloud.core.utiljava.core.jvm;

import java.util.function.Supplier;

class StatishImpl
{
    // This class helps us manage what is basically a conditional compilation. 
    // In debug the supplier is evaluated on every call,
    // otherwise a single value is computed once and kept.
    private static StatishMaker maker = new StatishMaker(){};
    
    /**
     * Unchecked cast: maker returns StatishUntyped, a Statish<Object>, whatever T is.
     */
    @SuppressWarnings("unchecked")
    static <T> Statish<T> make(Supplier<T> supplier)
    {
        return (Statish<T>)maker.make(supplier);
    }
}

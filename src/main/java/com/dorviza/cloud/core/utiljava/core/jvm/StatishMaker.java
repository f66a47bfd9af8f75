/*
 * Wraps a supplier as an untyped Statish, chosen by JVM debug state: in debug make() returns a
 * wrapper that calls the supplier on every get(), otherwise one that calls it once at construction
 * and keeps the result. isConstant() tells callers which one they hold, and subclasses can
 * override makeConstant or makeDynamic to supply other wrappers.
 */
package com.dorviza.cloud.core.utiljava.core.jvm;

import java.util.function.Supplier;

public abstract class StatishMaker
{
    protected static class StatishConstant implements StatishUntyped
    {
        private final Object value;

        protected StatishConstant(Supplier<?> supplier) 
        {
            this.value = supplier.get();
        }
        public Object get() 
        {
            return value;
        }
        public final boolean isConstant()
        {
            return true;
        }
    }

    protected static class StatishDynamic implements StatishUntyped
    {
        private final Supplier<?> code;
        protected StatishDynamic(Supplier<?> code) 
        {
            this.code = code;
        }
        @SuppressWarnings("unchecked")
        @Override public Object get() 
        {
            return code.get();
        }
        public final boolean isConstant()
        {
            return false;
        }
    }
    
    /**
     * Captured when the maker is created; debug() is still asked on each make() call.
     */
    private final JVM jvm = JVM.get();

    protected StatishUntyped makeConstant(Supplier<?> supplier) 
    {
        return new StatishConstant(supplier);
    }
    protected StatishUntyped makeDynamic(Supplier<?> supplier) 
    {
        return new StatishDynamic(supplier);
    }

    public StatishUntyped make(Supplier<?> supplier) 
    {
        if (jvm.debug()) {
            return makeDynamic(supplier);
        } else {
            return makeConstant(supplier);
        }
    }
}

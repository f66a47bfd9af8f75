/*
 * Builds a Function from a class name by loading the class with a trailing dollar sign through the
 * thread's context class loader and reading its public static MODULE$ field.
 */
package com.dorviza.webcenter.wstunnel;

import java.lang.reflect.Field;
import java.util.function.Function;

public class ScalaObjectFunction {
    // Resolves the singleton instance of a Scala object (class "<name>$", static field "MODULE$").
    public static <I, O> Function<I, O> lookup(final String className) {
        try {
            final Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(className + "$");
            final Field moduleInstance = clazz.getField("MODULE$");
            @SuppressWarnings("unchecked")
            final Function<I, O> fun = (Function<I, O>) moduleInstance.get(null);
            return fun;
        } catch (final ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException
                | IllegalAccessException | ClassCastException e) {
            // Any class-loading, reflection or cast failure is rethrown as one unchecked
            // IllegalArgumentException with the original as its cause.
            throw new IllegalArgumentException(e);
        }
    }

}

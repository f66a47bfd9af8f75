/*
 * Marker type for ability principals; clazz is its raw Class, typed with a wildcard through an
 * unchecked double cast.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public interface AbilityPrincipal<P extends AbilityPrincipal<P>> extends Principal<P> {
        @SuppressWarnings("unchecked")
        static final Class<AbilityPrincipal<?>> clazz = (Class<AbilityPrincipal<?>>) (Class<?>) AbilityPrincipal.class;
}

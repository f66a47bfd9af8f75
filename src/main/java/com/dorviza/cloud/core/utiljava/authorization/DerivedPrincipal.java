/*
 * Marker type for derived principals; clazz is its raw Class under a wildcard type.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public interface DerivedPrincipal<P extends DerivedPrincipal<P>> extends Principal<P> {
    final static Class<DerivedPrincipal<?>> clazz = (Class<DerivedPrincipal<?>>) (Class<?>) DerivedPrincipal.class;
}

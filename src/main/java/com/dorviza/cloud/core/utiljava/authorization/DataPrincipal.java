/*
 * Marker type for principals that carry data; clazz is its raw Class under a wildcard type.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public interface DataPrincipal<P extends DataPrincipal<P>> extends Principal<P> {
    @SuppressWarnings("unchecked")
    static final Class<DataPrincipal<?>> clazz = (Class<DataPrincipal<?>>) (Class<?>) DataPrincipal.class;
}

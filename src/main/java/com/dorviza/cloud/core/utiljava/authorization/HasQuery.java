package com.dorviza.cloud.core.utiljava.authorization;

import java.util.List;

public interface HasQuery<P extends Principal<P>> extends PrincipalQuery<P> {
    /**
     * Raw class token cast to the wildcard type for type tests and filtering.
     */
    @SuppressWarnings("unchecked")
    static final Class<HasQuery<?>> clazz = (Class<HasQuery<?>>) (Class<?>) HasQuery.class;

    /**
     * @return the current principals as a list of individually matchable principals
     */
    List<P> anyOf();
}

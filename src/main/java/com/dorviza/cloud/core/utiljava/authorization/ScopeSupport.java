/*
 * Declares principals that carry a Scope and a feature string and can be unbound into a
 * ScopeQuery.
 */
package com.dorviza.cloud.core.utiljava.authorization;

/**
 * Supports Scope-qualification.
 */
@SuppressWarnings("unchecked")
public interface ScopeSupport<P extends ScopeSupport<P>> extends Principal<P>, Unbindable<P> {
    /**
     * A raw cast is needed because a class literal cannot carry a wildcard type.
     */
    @SuppressWarnings("rawtypes")
    static final Class<ScopeSupport<?>> clazz = (Class)ScopeSupport.class;

    Scope scope();
    String featureString();
}

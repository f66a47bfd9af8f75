/*
 * Lets a scope-supporting principal be turned into a ScopeQuery through unbind.
 */
package com.dorviza.cloud.core.utiljava.authorization;

/**
 * Supports Scope-unification
 */
@SuppressWarnings("unchecked")
public interface Unbindable<P extends ScopeSupport<P>> extends HasQuery<P> {
    @SuppressWarnings("rawtypes")
    static final Class<Unbindable<?>> clazz = (Class)Unbindable.class;

    ScopeQuery<P> unbind();
}

/*
 * Context whose matrix can be replaced at run time. It starts with an empty matrix, and each real
 * change clears the binding cache.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

public class PrincipalContextUpdatable extends PrincipalContext {
    public static PrincipalContextUpdatable of() {
        return new PrincipalContextUpdatable();
    }

    public static PrincipalContextUpdatable of(QueryMatrix dbm) {
        return of().update(dbm);
    }

    @Override
    public QueryMatrix matrix() {
        return this._matrix;
    }

    public PrincipalContextUpdatable update(QueryMatrix dbm) {
        // The comparison is by reference, so passing the current instance does nothing. The second
        // check under the lock stops two racing updates with the same matrix from both clearing
        // the cache.
        if (this._matrix != dbm) {
            synchronized (LOCK) {
                if (this._matrix != dbm) {
                    this._matrix = dbm;
                    // Clearing drops bindings to the old matrix. QueryablePrincipals held
                    // elsewhere get rebound by principals(), since their matrix no longer matches.
                    parsedPrincipals.invalidateAll();
                }
            }
        }
        return this;
    }

    protected PrincipalContextUpdatable() {
        super();
        this._matrix = QueryMatrix.of(Collections.emptyMap());
    }

    @Override
    protected ObjectMapper jsonContext() {
        return AuthorizationConstants.OBJECT_MAPPER;
    }

    private final Object LOCK = new Object();
    private volatile QueryMatrix _matrix;
}

/*
 * Context whose matrix is fixed at construction, so its binding cache never needs invalidating; it
 * reads profiles with the shared sorted-property mapper.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;

public class PrincipalContextConstant extends PrincipalContext {
    public static PrincipalContextConstant of(QueryMatrix dbm) {
        return new PrincipalContextConstant(dbm);
    }
    
    protected PrincipalContextConstant(QueryMatrix matrix) {
        super();
        this._matrix = matrix;
    }

    @Override
    public QueryMatrix matrix() {
        return this._matrix;
    }

    @Override
    protected ObjectMapper jsonContext() {
        return AuthorizationConstants.OBJECT_MAPPER;
    }

    private final QueryMatrix _matrix;
}

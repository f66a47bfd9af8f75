/*
 * Turns a string into QueryablePrincipals for Jackson, using the PrincipalContext bound to the
 * thread that runs the conversion.
 */
package com.dorviza.cloud.core.utiljava.authorization.jackson;

import com.dorviza.cloud.core.utiljava.authorization.PrincipalContext;
import com.dorviza.cloud.core.utiljava.authorization.QueryablePrincipals;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

public class QueryablePrincipalsDeserializer implements Converter<String, QueryablePrincipals> {
    @Override
    public QueryablePrincipals convert(String value) {
        // The result depends on what threadBoundEx returns for the calling thread.
        // DefaultPrincipalContext instead falls back to a standard instance when threadBound
        // returns null.
        return PrincipalContext.threadBoundEx().principals(value);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(QueryablePrincipals.class);
    }
}

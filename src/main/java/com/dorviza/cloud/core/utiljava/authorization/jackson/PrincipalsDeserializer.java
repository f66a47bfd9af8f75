/*
 * Turns a string into a Principals value for Jackson through Principals.of. Unlike
 * PrincipalDeserializer it is not registered for map keys.
 */
package com.dorviza.cloud.core.utiljava.authorization.jackson;

import com.dorviza.cloud.core.utiljava.authorization.Principals;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

public class PrincipalsDeserializer implements Converter<String, Principals> {
    @Override
    public Principals convert(String value) {
        return Principals.of(value);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        // Jackson reads the JSON value as a String before passing it to convert.
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        return typeFactory.constructType(Principals.class);
    }
}

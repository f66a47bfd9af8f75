/*
 * Parses principals from strings for Jackson, as a Converter for values and as a KeyDeserializer
 * for map keys. Both paths go through Principal.of.
 */
package com.dorviza.cloud.core.utiljava.authorization.jackson;

import com.dorviza.cloud.core.utiljava.authorization.Principal;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

public class PrincipalDeserializer extends KeyDeserializer implements Converter<String, Principal<?>> {
    @Override
    public Principal<?> convert(String value) {
        // Keys and values share this method, so they parse the same way.
        return Principal.of(value);
    }

    @Override
    public JavaType getInputType(TypeFactory typeFactory) {
        return typeFactory.constructType(String.class);
    }

    @Override
    public JavaType getOutputType(TypeFactory typeFactory) {
        // The raw Principal class is reported because Principal<?> has no class literal.
        return typeFactory.constructType(Principal.class);
    }

    @Override
    public Principal<?> deserializeKey(final String key, final DeserializationContext ctxt) {
        // The deserialization context is not consulted.
        return convert(key);
    }
}

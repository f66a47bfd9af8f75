/*
 * Root principal contract: an id split into scheme and data, parsed through a shared cache,
 * serialized as its id and matchable as a one-element query.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.authorization.jackson.PrincipalDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * Jackson deserializes both values and map keys of this type through PrincipalDeserializer.
 */
@JsonDeserialize(converter = PrincipalDeserializer.class, keyUsing = PrincipalDeserializer.class)
public interface Principal<P extends Principal<P>> extends HasQuery<P>, AsString {
    @SuppressWarnings("unchecked")
    final static Class<Principal<?>> clazz = (Class<Principal<?>>) (Class<?>) Principal.class;
    
    String id();
    
    String scheme();

    /**
     * the data may be the empty string
     * 
     * @return the principal's data part
     */
    String data();

    public static Principal<?> of(String value) {
        return PrincipalImpl.of(value);
    }

    public static <P extends Principal<P>> P of(Class<P> type, String value) {
        // The type's scheme is prefixed first. If the value parses to another class, for example
        // "efi:x" under OtherPrincipal, whose value gets no prefix, type.cast throws
        // ClassCastException.
        return type.cast(PrincipalImpl.of(type, value));
    }

    @Override
    @SuppressWarnings("unchecked")
    default List<P> anyOf() {
        return Collections.singletonList((P) this);
    }

    @Override
    default String asString() {
        return id();
    }
}

/*
 * Represents principal strings as given, together with their lazily parsed session principals. All
 * factories end in the string form: iterables and sequences are rendered with asString, joined by
 * single spaces and parsed through the cached PrincipalsImpl.of.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.authorization.jackson.PrincipalsDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jooq.lambda.Seq;

@JsonDeserialize(converter=PrincipalsDeserializer.class)
public interface Principals extends AsString {
    
    @Override
    public default String asString() {
        // The serialized form is the space-joined raw strings.
        return rawString();
    }
    
    public List<String> raw();
    
    public String rawString();
    
    public List<Principal<?>> session();
    
    public <P extends Principal<?>> Seq<P> sessionTypeQuery(Class<P> type);
    
    public static Principals of(String principals) {
        return PrincipalsImpl.of(principals);
    }
    
    public static <P extends Principal<?>> Principals of(Iterable<P> principals) {
        return of(Seq.seq(principals));
    }
    
    public static <P extends Principal<?>> Principals of(Seq<P> principals) {
        // This round-trips through text, so duplicates collapse: principals rendering as a, b, a
        // give raw [a, b].
        return of(principals.map(Principal::asString).toString(" "));
    }
    
}

/*
 * Maps a principal to the further principals that a configured set of query mappings implies;
 * instances come from a raw string map via QueryMatrixImpl.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.Map;

import org.jooq.lambda.Seq;

public interface QueryMatrix {

    public static QueryMatrix of(Map<String, String> forwardRaw) {
        return QueryMatrixImpl.of(forwardRaw);
    }
    
    public Seq<Principal<?>> implied(Principal<?> principal);
    
}

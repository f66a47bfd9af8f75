/*
 * Provides the two constant scopes: ALL covers every binding and NONE covers none. ScopeSpec
 * recognizes them by identity in union and intersect.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.Collections;
import java.util.List;

import org.jooq.lambda.Seq;

/**
 * Common scopes
 */
public enum Scopes implements Scope {
    ALL {
        @Override public boolean covers(Binding binding) { return true; }
        @Override public Scope union(Scope that) { return ALL; }
        // ALL is neutral for intersect, so the other scope is returned unchanged.
        @Override public Scope intersect(Scope that) { return that; }
        @Override public List<Principal<?>> resolve(List<PrincipalQuery<?>> queries) {
            return Seq.seq(queries)
                .flatMap(query -> {
                    if (query instanceof HasQuery) {
                        return Seq.seq(((HasQuery) query).anyOf());
                    }
                    else if (query instanceof ScopeQuery) {
                        // Each ScopeQuery gives a single principal from resolveAll, where a
                        // ScopeSpec gives one per binding.
                        return Seq.of(((ScopeQuery) query).resolveAll());
                    }
                    else {
                        return Seq.empty();
                    }
                })
                .toUnmodifiableList();
        }
    },
    NONE {
        @Override public boolean covers(Binding binding) { return false; }
        // NONE is neutral for union and absorbs in intersect.
        @Override public Scope union(Scope that) { return that; }
        @Override public Scope intersect(Scope that) { return NONE; }
        // Returns an empty list even for HasQuery queries, which ScopeSpec and ALL would pass
        // through.
        @Override public List<Principal<?>> resolve(List<PrincipalQuery<?>> queries) { return Collections.emptyList(); }
    };
}

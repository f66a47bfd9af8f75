/*
 * Builds an implication table from a raw map whose keys are query strings and whose values are
 * space-separated query strings. The constructor parses both sides into PrincipalQuery objects,
 * then recurse expands every value list until it stops growing. implied walks the finished table,
 * matching a principal by equality or through a ScopeQuery key, and resolves the mapped queries
 * with the resulting scope. Instances are cached by map content and compare by the parsed table.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jooq.lambda.Seq;
import org.jooq.lambda.tuple.Tuple2;

class QueryMatrixImpl implements QueryMatrix {

    /**
     * Bounds the expansion rounds, so a table that keeps changing fails instead of recursing
     * without end.
     */
    private static final int MAX_RECURSION = 100;
    
    private static final LoadingCache<Map<String, String>, QueryMatrix> PARSED_QUERY = CacheBuilder.newBuilder().weakValues().build(CacheLoader.from(in -> {
        return new QueryMatrixImpl(in);
    }));
    
    static QueryMatrix of(Map<String, String> forwardRaw) {
        try {
            // The copy fixes the cache key, so later changes to the caller's map cannot alter it;
            // equal maps share an instance while it is referenced.
            return PARSED_QUERY.getUnchecked(new HashMap<>(forwardRaw));
        } catch (UncheckedExecutionException exception) {
            Throwable cause = exception.getCause();
            if(cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw exception;
        }
    }
    
    /**
     * Each round expands every value list using the current map. It repeats until a round adds
     * nothing to any key's values (compared as sets, as their order may change between rounds),
     * giving every query reachable through the mappings.
     */
    static Map<PrincipalQuery<?>, List<PrincipalQuery<?>>> recurse(int i, Map<PrincipalQuery<?>, List<PrincipalQuery<?>>> forward) {
        Map<PrincipalQuery<?>, List<PrincipalQuery<?>>> newForward = Collections.unmodifiableMap(Seq.toMap(Seq.seq(forward).map(t -> {
            List<PrincipalQuery<?>> mappedQuery = Seq.seq(t.v2).flatMap(m -> {
                // A principal value adds everything the current table implies for it; any other
                // value adds the list stored under it as a key, if there is one.
                if (m instanceof Principal) {

                    return Seq.concat(Collections.singletonList(m), implied(forward, (Principal<?>) m).toList());

                } else if (m instanceof ScopeQuery) {

                    return Seq.concat(Collections.singletonList(m), forward.getOrDefault(m, Collections.emptyList()));

                } else {

                    return Seq.concat(Collections.singletonList(m), forward.getOrDefault(m, Collections.emptyList()));

                }
            }).distinct().toUnmodifiableList();
            return new Tuple2<>(t.v1, mappedQuery);
        }
        )));
        // Once a round changes no key's set of values, the old map is returned; the new one holds
        // the same sets.
        if(Seq.seq(forward).allMatch(t -> new HashSet<>(t.v2).equals(new HashSet<>(newForward.get(t.v1))))) return forward;
        // Throws once i exceeds 100 while rounds still change something; i starts at 0.
        if(i > MAX_RECURSION) throw new IllegalArgumentException("could not complete recursive resolve");
        return recurse(i + 1, newForward);
    }

    /**
     * A key equal to the principal contributes its values resolved under Scopes.ALL. A ScopeQuery
     * key contributes its values resolved under the scope it evaluates to for the principal. Other
     * keys contribute nothing.
     */
    static Seq<Principal<?>> implied(Map<PrincipalQuery<?>, List<PrincipalQuery<?>>> forward, Principal<?> principal) {
        return Seq.seq(forward).<Principal<?>>flatMap(t -> {
            if (principal.equals(t.v1)) {
                return Seq.seq(Scopes.ALL.resolve(t.v2));
            } else if (t.v1 instanceof ScopeQuery) {
                return Seq.seq(((ScopeQuery)t.v1).eval(principal).resolve(t.v2));
            } else {
                return Seq.empty();
            }
        }
        ).distinct();
    }
    
    private final Map<String, String> in;
    private final Map<PrincipalQuery<?>, List<PrincipalQuery<?>>> forward;
    
    QueryMatrixImpl(Map<String, String> forwardRaw) {
        in = forwardRaw;
        forward = recurse(0, Collections.unmodifiableMap(Seq.toMap(Seq.seq(forwardRaw).map(t -> {
            PrincipalQuery<?> key = PrincipalQuery.of(t.v1);
            // Values are split on single spaces, so adjacent spaces give empty query strings.
            List<PrincipalQuery<?>> values = Seq.seq(Arrays.stream(t.v2.split(" ")))
                    .map(PrincipalQuery::of)
                    .toUnmodifiableList();
            return new Tuple2<>(key, values);
        }
        ))));
    }
    
    @Override
    public Seq<Principal<?>> implied(Principal<?> principal) {
        return implied(forward, principal);
    }

    /**
     * Equality and hash use only the parsed table, not the raw map, so raw maps that parse to the
     * same table are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((forward == null) ? 0 : forward.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QueryMatrixImpl other = (QueryMatrixImpl) obj;
        return (forward == other.forward || forward.equals(other.forward));
    }
    
    @Override
    public String toString() {
        // Prints the raw map sorted, in a JSON-like layout, with each backslash doubled.
        return "QueryMatrix:\n{\n" 
                + Seq.seq(in).sorted()
                    .map(t -> "  \"" 
                                + t.v1.replaceAll("\\\\", "\\\\\\\\")
                                + "\" : \""
                                + t.v2.replaceAll("\\\\", "\\\\\\\\"))
                    .toString("\" ,\n")
                + "\"\n}";
    }
    
}

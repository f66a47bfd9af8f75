/*
 * Keeps a fixed set of bindings and applies the Scope operations to it. covers tests set
 * membership, union merges two binding sets, intersect filters one set by the other scope, and
 * resolve expands queries once per binding. ALL and NONE from Scopes are matched by identity and
 * short-circuit union and intersect. Instances cannot change after construction.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jooq.lambda.Seq;

/**
 * API-scope.
 *
 */
public class ScopeSpec implements Scope {
    /**
     * Binding specification for this scope.
     */
    private final Set<Binding> bindings;

    ScopeSpec(Stream<Binding> bindings) {
        // The stream is used up here; duplicates collapse, so building from [a, a, b] gives the
        // set {a, b}.
        this.bindings = Seq.seq(bindings).toUnmodifiableSet();
    }

    ScopeSpec(Iterable<Binding> bindings) {
        // Seq is both a Stream and an Iterable, so the cast chooses the Stream constructor and
        // keeps this call from being ambiguous or calling itself.
        this((Stream<Binding>) Seq.seq(bindings));
    }

    ScopeSpec(Binding binding) {
        this((Stream<Binding>) Seq.of(binding));
    }

    public Set<Binding> bindings() {
        return bindings;
    }

    @Override
    public boolean covers(Binding binding) {
        return bindings.contains(binding);
    }

    @Override
    public Scope union(Scope that) {
        if (that == Scopes.ALL) {
            return Scopes.ALL;
        }
        else if (that == Scopes.NONE || that == this) {
            return this;
        }
        else if (that instanceof ScopeSpec) {
            // Concatenating and then collecting removes duplicates: {a, b} joined with {b, c}
            // gives {a, b, c}.
            return new ScopeSpec((Stream<Binding>) Seq.seq(bindings).concat(((ScopeSpec) that).bindings));
        }
        else {
            // Union only combines Scopes constants and other ScopeSpec instances; any other Scope
            // kind is rejected here.
            throw new IllegalArgumentException("cannot join with " + that);
        }
    }

    @Override
    public Scope intersect(Scope that) {
        if (that == Scopes.NONE) {
            return Scopes.NONE;
        } else if (that == Scopes.ALL || that == this) {
            return this;
        } else {
            // This works with any Scope through covers: {a, b} intersected with a scope covering
            // only b and c gives {b}. An empty result is still a ScopeSpec with no bindings, not
            // Scopes.NONE.
            return new ScopeSpec((Stream<Binding>) Seq.seq(bindings).filter(that::covers));
        }
    }

    @Override
    public List<Principal<?>> resolve(List<PrincipalQuery<?>> queries) {
        return Seq.seq(queries)
            .flatMap(query -> {
                // HasQuery is tested first, so its anyOf principals pass through unchanged
                // whatever the bindings.
                if (query instanceof HasQuery) {
                    return Seq.seq(((HasQuery) query).anyOf());
                }
                else if (query instanceof ScopeQuery) {
                    // Gives one principal per binding: two bindings and one ScopeQuery give two
                    // results. Their order follows the set's iteration order.
                    return Seq.seq(bindings)
                        .map(((ScopeQuery) query)::resolve);
                }
                else {
                    // Queries of any other kind add nothing to the result.
                    return Seq.empty();
                }
                
            })
            .toUnmodifiableList();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on the binding set, so specs built from different orders
        // or duplicates compare equal.
        result = prime * result + ((bindings == null) ? 0 : bindings.hashCode());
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
        ScopeSpec other = (ScopeSpec) obj;
        if (bindings == null) {
            if (other.bindings != null)
                return false;
        } else if (!bindings.equals(other.bindings))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ScopeSpec [bindings=" + bindings + "]";
    }
}

/*
 * Holds a deduplicated list of raw principal strings and derives from it, on first use, their
 * joined string, a lookup set, the parsed session principals and a set of those. Instances are
 * cached by raw string. bind pairs an instance with a context's QueryMatrix to form
 * QueryablePrincipalsImpl, which shares these lazy values and adds the session principals expanded
 * by the matrix. Queries are answered in stages, cheapest first: raw ids, then session principals,
 * then the expanded list, each later stage computed only when the earlier one gives no positive
 * answer.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.core.jvm.ObservableLazy;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jooq.lambda.Seq;

class PrincipalsImpl implements Principals {
    
    /**
     * With weak values, a Principals stays cached only while something references it.
     */
    private static final LoadingCache<String, Principals> PARSED_PRINCIPALS = CacheBuilder.newBuilder().weakValues().build(CacheLoader.from(raw -> {
        try {
            // This branch is needed because "".split(" ") yields one empty token, which would
            // otherwise become a raw entry.
            if("".equals(raw)) return new PrincipalsImpl(Collections.<String>emptyList());
            // Splitting on single spaces means a double space produces an empty token; distinct
            // keeps first occurrences, e.g. "a b a" gives [a, b].
            PrincipalsImpl result = new PrincipalsImpl(Seq.seq(Arrays.stream(raw.split(" "))).distinct().toUnmodifiableList());
            // parse the session principals eagerly
            result.session();
            return result;
        } catch (UncheckedExecutionException exception) {
            Throwable cause = exception.getCause();
            if(cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw exception;
        }
    }));

    static Principals of(String principals) {
        try {
            // As in PrincipalQueryImpl.of, the loader's runtime exception is rethrown as is.
            return PARSED_PRINCIPALS.getUnchecked(principals);
        } catch (UncheckedExecutionException exception) {
            Throwable cause = exception.getCause();
            if(cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw exception;
        }
    }
    
    /**
     * Raw strings are distinct, unmodifiable and kept in input order.
     */
    final List<String> _raw;
    
    final ObservableLazy<String> _rawString = ObservableLazy.of(() -> Seq.seq(raw()).toString(" "));
    /**
     * Serves constant-time id lookups in the raw stage of exists.
     */
    final ObservableLazy<Set<String>> _rawSet = ObservableLazy.of(() -> Collections.unmodifiableSet(new HashSet<String>(raw())));

    
    /**
     * Each raw string is parsed with Principal.of and deduplicated again on the parsed values.
     */
    final ObservableLazy<List<Principal<?>>> _session = ObservableLazy.of(() -> Seq.seq(raw()).map(Principal::of).distinct().toUnmodifiableList());
    /**
     * Supports the membership checks in existsNoMappings.
     */
    final ObservableLazy<Set<Principal<?>>> _sessionSet = ObservableLazy.of(() -> Collections.unmodifiableSet(new HashSet<Principal<?>>(session())));
    
    PrincipalsImpl(List<String> raw) {
        _raw = raw;
    }
    
    @Override
    public List<String> raw() {
        return _raw;
    }

    @Override
    public String rawString() {
        return _rawString.get();
    }
    
    @Override
    public List<Principal<?>> session() {
        return _session.get();
    }
    
    @Override
    public <P extends Principal<?>> Seq<P> sessionTypeQuery(Class<P> type) {
        return Seq.seq(session())
                .filter(type::isInstance)
                .map(type::cast);
    }
    
    /**
     * Each call returns a new view with its own expanded list, while raw and session values stay
     * shared with this instance.
     */
    QueryablePrincipals bind(PrincipalContext context) {
        return new QueryablePrincipalsImpl(context.matrix());
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("\nPrincipals:");
        builder.append("\n").append(" - raw:");
        Seq.seq(_raw).forEach(principal -> builder.append(' ').append(principal));
        if(_session.initialized()) {
            builder.append("\n").append(" - session:");
            Seq.seq(_session.get()).forEach(principal -> builder.append(' ').append(principal));
        }
        return builder.toString();
    }
    
    /**
     * A HasQuery matches when any of its candidates is in the set. A ScopeQuery matches when any
     * principal evaluates to a scope other than NONE. Any other query type never matches.
     */
    private static boolean existsNoMappings(List<Principal<?>> principals, Set<Principal<?>> principalsSet, PrincipalQuery<?> query) {
        if(query instanceof HasQuery) {
            return Seq.seq(((HasQuery)query).anyOf()).anyMatch(principalsSet::contains);
        } else if(query instanceof ScopeQuery) {
            ScopeQuery<?> scopeQuery = (ScopeQuery<?>)query;
            return Seq.seq(principals).anyMatch(p -> scopeQuery.eval(p) != Scopes.NONE); 
        } else {
            return false;
        }
    }

    /**
     * Compares candidate ids against raw strings, without parsing the session.
     */
    private static boolean existsRawNoMappings(Set<String> raw, HasQuery<?> hasQuery) {
        return Seq.seq(hasQuery.anyOf()).anyMatch(principal -> raw.contains(principal.id()));
    }
    
    /**
     * Unions each principal's scope under the query, starting from NONE, so an empty list yields
     * NONE.
     */
    private static Scope scopeNoMappings(List<Principal<?>> principals, ScopeQuery<?> query) {
        return Seq.seq(principals).map(query::eval).foldLeft((Scope) Scopes.NONE, (a, b) -> a.union(b));
    }
    
    /**
     * Queryable view bound to one QueryMatrix; its raw and session accessors read the enclosing
     * instance's values.
     */
    class QueryablePrincipalsImpl implements QueryablePrincipals {

        private final QueryMatrix _matrix;
        
        @Override
        public QueryMatrix matrix() {
            return _matrix;
        }

        /**
         * Lists each session principal followed by what the matrix implies for it, deduplicated
         * with first occurrences kept.
         */
        final ObservableLazy<List<Principal<?>>> _all = ObservableLazy.of(() -> Seq.seq(session()).flatMap(p -> Seq.concat(Seq.of(p), matrix().implied(p))).distinct().toUnmodifiableList());
        final ObservableLazy<Set<Principal<?>>> _allSet = ObservableLazy.of(() -> Collections.unmodifiableSet(new HashSet<Principal<?>>(all())));
        
        QueryablePrincipalsImpl(QueryMatrix matrix) {
            _matrix = matrix;
        }
        
        
        @Override
        public Principals unbind() {
            return PrincipalsImpl.this;
        }

        @Override
        public boolean exists(PrincipalQuery<?> query) {
            // Stage 1 runs only for a HasQuery before parsing: a raw id hit returns true, and on a
            // miss the session is parsed and the call repeats into stage 2. Stage 2 checks session
            // principals and, on a miss, computes the expanded list and repeats into stage 3. A
            // false answer therefore comes only from the expanded list.
            if(!_session.initialized() && query instanceof HasQuery) {
                if(existsRawNoMappings(_rawSet.get(), (HasQuery<?>)query)) return true;
                _session.get();
                return exists(query);
            } else if(!_all.initialized()) {
                if(existsNoMappings(_session.get(), _sessionSet.get(), query)) return true;
                _all.get();
                return exists(query);
            } else {
                return existsNoMappings(_all.get(), _allSet.get(), query);
            }
        }
        @Override
        public boolean existsAnyOf(Iterable<? extends PrincipalQuery<?>> queries) {
            // A hit on the session principals ends early; otherwise the expanded list is computed
            // and the check runs again on it. An empty iterable computes the expansion and then
            // returns false.
            if(!_all.initialized()) {
                List<Principal<?>> session = _session.get();
                Set<Principal<?>> sessionSet = _sessionSet.get();
                if(Seq.seq(queries).anyMatch(query -> existsNoMappings(session, sessionSet, query))) return true;
                _all.get();
                return existsAnyOf(queries);
            } else {
                List<Principal<?>> all = _all.get();
                Set<Principal<?>> allSet = _allSet.get();
                return Seq.seq(queries).anyMatch(query -> existsNoMappings(all, allSet, query));
            }
        };
        @Override
        public boolean existsAllOf(Iterable<? extends PrincipalQuery<?>> queries) {
            if(!_all.initialized()) {
                List<Principal<?>> session = _session.get();
                Set<Principal<?>> sessionSet = _sessionSet.get();
                // Only a full match on session principals ends early, because queries failing
                // there may still pass after expansion. An empty iterable returns true here.
                if(Seq.seq(queries).allMatch(query -> existsNoMappings(session, sessionSet, query))) return true;
                _all.get();
                return existsAllOf(queries);
            } else {
                List<Principal<?>> all = _all.get();
                Set<Principal<?>> allSet = _allSet.get();
                return Seq.seq(queries).allMatch(query -> existsNoMappings(all, allSet, query));
            }
        };
        @Override
        public Scope scope(ScopeQuery<?> query) {
            if(!_all.initialized()) {
                List<Principal<?>> session = _session.get();
                // The result is compared by identity with Scopes.ALL. Any lesser session scope is
                // recomputed over the expanded list.
                if(scopeNoMappings(session, query) == Scopes.ALL) return Scopes.ALL;
                _all.get();
                return scope(query);
            } else {
                List<Principal<?>> all = _all.get();
                return scopeNoMappings(all, query);
            }
        };
        
        
        /**
         * These accessors share the enclosing instance's lazy values.
         */
        @Override
        public List<String> raw() {return _raw;}
        @Override
        public String rawString() {return _rawString.get();}
        @Override
        public List<Principal<?>> session() {return _session.get();}
        @Override
        public List<Principal<?>> all() {return _all.get();}
        
        /**
         * Prints only the stages already computed.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("\nQueryablePrincipals:");
            builder.append("\n").append(" - raw:");
            Seq.seq(_raw).forEach(p -> builder.append(' ').append(p));
            if(_session.initialized()) {
                builder.append("\n").append(" - session:");
                Seq.seq(_session.get()).forEach(principal -> builder.append(' ').append(principal));
            }
            if(_all.initialized()) {
                builder.append("\n").append(" - all:");
                Seq.seq(_all.get()).forEach(principal -> builder.append(' ').append(principal));
            }
            return builder.toString();
        }

        @Override
        public <P extends Principal<?>> Seq<P> sessionTypeQuery(Class<P> type) {
            // Session principals do not depend on the matrix, so the outer result is used.
            return PrincipalsImpl.this.sessionTypeQuery(type);
        }

        @Override
        public <P extends Principal<?>> Seq<P> allTypeQuery(Class<P> type) {
            return Seq.seq(all())
                    .filter(type::isInstance)
                    .map(type::cast);
        }
    }
}

/*
 * Parses query strings into PrincipalQuery objects and memoizes them. A string containing a
 * backslash is treated as scoped and becomes a ScopeQuery, which is allowed only for a type
 * assignable to ScopeSupport. Any other string is parsed as a plain Principal. Parse failures
 * reach the caller as the loader's original runtime exception.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.regex.Matcher;

import org.jooq.lambda.tuple.Tuple2;

class PrincipalQueryImpl {
    
    /**
     * Values are held weakly, so an entry can be dropped once no caller keeps the parsed query; a
     * later lookup then parses again and may return a different instance.
     */
    private static final LoadingCache<String, PrincipalQuery<?>> PARSED_QUERY = CacheBuilder.newBuilder().weakValues().build(CacheLoader.from(query -> {
        if(query.contains("\\")) {
            //scoped
            Tuple2<String, String> schemeValue = PrincipalImpl.splitScheme(query);
            String scheme = schemeValue.v1;
            String value = schemeValue.v2;
            Class<? extends Principal<?>> clazz = PrincipalImpl.scheme2Type(scheme);
            // Only types assignable to ScopeSupport accept scoped queries.
            if (!ScopeSupport.class.isAssignableFrom(clazz)) { throw new IllegalArgumentException("cannot user scoped queries for type " + clazz); }
            // The value must be the literal \k<scope>/ followed by at least one character; group 1
            // is the rest, e.g. \k<scope>/read gives feature read.
            Matcher matcher = ScopeQuery.SCOPE_REGEX.matcher(value);
            if (!matcher.matches()) { throw new IllegalArgumentException("cannot find account parameter and feature in " + query); }
            return new ScopeQuery(clazz, query, matcher.group(1));
            
        } else {
            //normal
            return Principal.of(query);
        }
    }));
    
    static PrincipalQuery<?> of(String query) {
        try {
            // getUnchecked wraps loader exceptions in UncheckedExecutionException; a runtime
            // cause, such as the IllegalArgumentException thrown above, is rethrown unwrapped, and
            // Guava caches nothing for a failed load.
            return PARSED_QUERY.getUnchecked(query);
        } catch (UncheckedExecutionException exception) {
            Throwable cause = exception.getCause();
            if(cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            throw exception;
        }
    }
    
    static <P extends Principal<P>> PrincipalQuery<P> of(Class<P> clazz, String value) {
        // The cast is unchecked and holds only when the string built for clazz parses to a query
        // of type P.
        return (PrincipalQuery<P>)of(PrincipalImpl.asString(clazz, value));
    }
    
}

/*
 * A query for a scope-capable principal type with one feature string, written as
 * \k<scope>/feature. It can evaluate a principal to the Scope that principal holds for the
 * feature. It can also be bound to a Binding, which yields two candidate principals: the unscoped
 * /feature form and the binding's value/feature form. Instances come from the cached
 * PrincipalQuery factories.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ScopeQuery<P extends ScopeSupport<P>> implements PrincipalQuery<P>, AsString {
    
    /**
     * This unchecked cast gives the raw class the generic type Class<ScopeQuery<?>>.
     */
    public static Class<ScopeQuery<?>> clazz = (Class)ScopeQuery.class;
    
    private static final String K_SCOPE = "\\k<scope>";
    static final Pattern SCOPE_REGEX = Pattern.compile("\\\\k<scope>/(.+)");
    
    
    public static ScopeQuery<?> of(String query) {
        // Only a string containing a backslash is parsed to a ScopeQuery; other strings yield
        // whatever Principal.of returns, and the cast then fails unless that value is a
        // ScopeQuery.
        return (ScopeQuery<?>)PrincipalQuery.of(query);
    }
    
    public static <P extends ScopeSupport<P>> ScopeQuery<P> of(Class<P> clazz, String value) {
        return (ScopeQuery<P>)PrincipalQuery.of(clazz, value);
    }
    
    public static <P extends ScopeSupport<P>> ScopeQuery<P> fromFeatureString(Class<P> clazz, String featureString) {
        // Feature read becomes \k<scope>/read, which SCOPE_REGEX parses back to feature read.
        return of(clazz, K_SCOPE + "/" + featureString);
    }
    
    public ScopeQuery<P>.BoundQuery bind(Binding binding) {
        return new BoundQuery(binding);
    }
    
    public class BoundQuery implements Unbindable<P> {

        final Binding _binding;
        final List<P> _anyOf;
        
        private BoundQuery(Binding binding) {
            super();
            _binding = binding;
            // Both candidates are computed once, the unscoped form first: for feature read and
            // binding value x1 they are /read and x1/read.
            _anyOf = Collections.unmodifiableList(Arrays.<P>asList(
                    resolveAll(),
                    resolve(binding)
            ));
        }
        
        @Override
        public List<P> anyOf() {
            return _anyOf;
        }

        public Binding binding() {
            return _binding;
        }
        
        @Override
        public ScopeQuery<P> unbind() {
            return ScopeQuery.this;
        }
        
    }
    
    private final Class<P> _clazz;
    private final String _query;
    /**
     * Holds the text after \k<scope>/ in the query.
     */
    private final String _featureString;
    
    
    ScopeQuery(Class<P> clazz, String query, String featureString) {
        super();
        _clazz = clazz;
        _query = query;
        _featureString = featureString;
    }
    
    public P resolveAll() {
        return Principal.of(_clazz, "/" + _featureString);
    }
    
    public P resolve(Binding binding) {
        return Principal.of(_clazz, binding.value() + "/" + _featureString);
    }
    
    public Scope eval(Principal<?> principal) {
        // Yields NONE unless the principal is of this query's class, supports scopes, has a scope
        // other than NONE and carries the same feature string; in that case the principal's own
        // scope is returned.
        if(_clazz.isInstance(principal) && (principal instanceof ScopeSupport<?>)) {
            ScopeSupport<?> support = (ScopeSupport<?>)principal;
            if(support.scope() == Scopes.NONE) return Scopes.NONE;
            if(_featureString.equals(support.featureString())) {
                return support.scope();
            } else {
                return Scopes.NONE;
            }
        } else {
            return Scopes.NONE;
        }
    }
    

    public Class<P> clazz() {
        return _clazz;
    }
    
    public String query() {
        return _query;
    }
    
    public String featureString() {
        return _featureString;
    }
    
    @Override
    public String asString() {
        return query();
    }
    
    @Override
    public String toString() {
        return asString();
    }
    
}

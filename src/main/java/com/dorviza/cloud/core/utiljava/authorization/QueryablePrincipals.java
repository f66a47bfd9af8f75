/*
 * Extends Principals with questions answered against a QueryMatrix: whether queries match, which
 * Scope a ScopeQuery grants, and the full principal list including implied ones. The has variants
 * accept only HasQuery and forward to the matching exists methods.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.authorization.jackson.QueryablePrincipalsDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jooq.lambda.Seq;

@JsonDeserialize(converter=QueryablePrincipalsDeserializer.class)
public interface QueryablePrincipals extends Principals {

    public default boolean has(HasQuery<?> principal) {
        return exists(principal);
    }
    
    public default boolean hasAnyOf(Iterable<? extends HasQuery<?>> principals) {
        return existsAnyOf(principals);
    }
    
    public default boolean hasAllOf(Iterable<? extends HasQuery<?>> principals) {
        return existsAllOf(principals);
    }
    
    public boolean exists(PrincipalQuery<?> principal);
    
    public boolean existsAnyOf(Iterable<? extends PrincipalQuery<?>> principals);
    
    public boolean existsAllOf(Iterable<? extends PrincipalQuery<?>> principals);
    
    /**
     * Combines the scopes that the principals, implied ones included, grant for the query.
     */
    public Scope scope(ScopeQuery<?> principal);
    
    /**
     * Session principals plus those the matrix implies for them.
     */
    public List<Principal<?>> all();

    public Principals unbind();

    public <P extends Principal<?>> Seq<P> allTypeQuery(Class<P> type);

    public QueryMatrix matrix();
    
}

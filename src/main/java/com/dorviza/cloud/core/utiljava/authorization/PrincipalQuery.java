/*
 * Factories for principal queries, both delegating to PrincipalQueryImpl; the typed form first
 * builds a query string from class and value.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public interface PrincipalQuery<P extends Principal<P>> {
    
    public static PrincipalQuery<?> of(String query) {
        return PrincipalQueryImpl.of(query);
    }
    
    public static <P extends Principal<P>> PrincipalQuery<P> of(Class<P> clazz, String value) {
        return PrincipalQueryImpl.of(clazz, value);
    }
    
}

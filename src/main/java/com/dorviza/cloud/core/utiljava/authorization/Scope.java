/*
 * A scope granted to principals: it checks whether a Binding is covered, combines with other
 * scopes, and resolves queries into principals.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.List;

public interface Scope {
    
    public boolean covers(Binding binding);
    
    public Scope union(Scope other);
    
    public Scope intersect(Scope other);

    public List<Principal<?>> resolve(List<PrincipalQuery<?>> queries);
    
}

package com.dorviza.cloud.core.utiljava.authorization;

public class RepositorySystemRolePrincipal extends AbstractPrincipal<RepositorySystemRolePrincipal> implements DataPrincipal<RepositorySystemRolePrincipal>{
    
    public static final String SCHEME = "ersri";
    
    /**
     * Scheme is fixed; id and data pass through unchanged.
     */
    RepositorySystemRolePrincipal(String id, String data) {
        super(id, SCHEME, data);
    }
    
}

package com.dorviza.cloud.core.utiljava.authorization;

public class RepositorySystemRolePrincipal extends AbstractPrincipal<RepositorySystemRolePrincipal> implements DataPrincipal<RepositorySystemRolePrincipal>{
    
    public static final String SCHEME = "ersri";
    
    /**
     * Scheme is fixed; account and value pass through unchanged.
     */
    RepositorySystemRolePrincipal(String account, String value) {
        super(account, SCHEME, value);
    }
    
}

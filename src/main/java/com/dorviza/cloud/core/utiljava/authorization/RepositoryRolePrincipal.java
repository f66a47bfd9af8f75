package com.dorviza.cloud.core.utiljava.authorization;

public class RepositoryRolePrincipal extends AbstractPrincipal<RepositoryRolePrincipal> implements DataPrincipal<RepositoryRolePrincipal> {

    public static final String SCHEME = "Role";
    
    /**
     * Scheme is fixed; account and value pass through unchanged.
     */
    RepositoryRolePrincipal(String account, String value) {
        super(account, SCHEME, value);
    }
    
}

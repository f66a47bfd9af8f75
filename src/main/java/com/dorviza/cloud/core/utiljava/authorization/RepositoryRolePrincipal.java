package com.dorviza.cloud.core.utiljava.authorization;

public class RepositoryRolePrincipal extends AbstractPrincipal<RepositoryRolePrincipal> implements DataPrincipal<RepositoryRolePrincipal> {

    public static final String SCHEME = "Role";
    
    /**
     * Scheme is fixed; id and data pass through unchanged.
     */
    RepositoryRolePrincipal(String id, String data) {
        super(id, SCHEME, data);
    }
    
}

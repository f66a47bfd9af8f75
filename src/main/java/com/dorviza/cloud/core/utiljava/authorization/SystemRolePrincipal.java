package com.dorviza.cloud.core.utiljava.authorization;

/**
 * API-role
 */
public class SystemRolePrincipal extends AbstractScopeSupport<SystemRolePrincipal> implements AbilityPrincipal<SystemRolePrincipal> {
    /**
     * Every SystemRolePrincipal is built with this fixed scheme, whatever its data.
     */
    public static final String SCHEME = "esri";

    SystemRolePrincipal(String id, String data) {
        super(id, SCHEME, data);
    }
}

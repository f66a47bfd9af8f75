package com.dorviza.cloud.core.utiljava.authorization;

/**
 * API-role
 */
public class SystemRolePrincipal extends AbstractScopeSupport<SystemRolePrincipal> implements AbilityPrincipal<SystemRolePrincipal> {
    /**
     * Every SystemRolePrincipal is built with this fixed scheme, whatever its path.
     */
    public static final String SCHEME = "esri";

    SystemRolePrincipal(String featureString, String path) {
        super(featureString, SCHEME, path);
    }
}

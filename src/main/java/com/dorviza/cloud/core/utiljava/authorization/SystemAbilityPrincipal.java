package com.dorviza.cloud.core.utiljava.authorization;

/**
 * A call on a specific System-API, does not concern any specific data.
 *
 */
public class SystemAbilityPrincipal extends AbstractScopeSupport<SystemAbilityPrincipal> implements AbilityPrincipal<SystemAbilityPrincipal>, DerivedPrincipal<SystemAbilityPrincipal> {
    /**
     * Every instance is built with this fixed scheme. Unlike ServicePrincipal, it extends
     * AbstractScopeSupport.
     */
    public static final String SCHEME = "esai";

    SystemAbilityPrincipal(String id, String data) {
        super(id, SCHEME, data);
    }
}

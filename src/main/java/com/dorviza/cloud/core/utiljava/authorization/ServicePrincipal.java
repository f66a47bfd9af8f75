package com.dorviza.cloud.core.utiljava.authorization;

/**
 * An indicator for a particular service or microservice.
 */
public class ServicePrincipal extends AbstractPrincipal<ServicePrincipal> implements AbilityPrincipal<ServicePrincipal>, DataPrincipal<ServicePrincipal> {
    /**
     * Every ServicePrincipal is built with this fixed scheme, whatever its feature string and
     * path.
     */
    public static final String SCHEME = "esi";

    ServicePrincipal(String featureString, String path) {
        super(featureString, SCHEME, path);
    }
}

package com.dorviza.cloud.core.utiljava.authorization;

/**
 * An indicator for a particular service or microservice.
 */
public class ServicePrincipal extends AbstractPrincipal<ServicePrincipal> implements AbilityPrincipal<ServicePrincipal>, DataPrincipal<ServicePrincipal> {
    /**
     * Every ServicePrincipal is built with this fixed scheme, whatever its id and data.
     */
    public static final String SCHEME = "esi";

    ServicePrincipal(String id, String data) {
        super(id, SCHEME, data);
    }
}

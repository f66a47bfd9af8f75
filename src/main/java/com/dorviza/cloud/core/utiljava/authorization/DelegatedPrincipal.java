/*
 * Principal with scheme del whose data holds a service id and service data, joined by the first
 * colon.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.core.jvm.ObservableLazy;

public class DelegatedPrincipal extends AbstractPrincipal<DelegatedPrincipal>
		implements AbilityPrincipal<DelegatedPrincipal> {
    public static final String SCHEME = "del";

    public static DelegatedPrincipal of(String serviceId, String serviceData) {
        // Builds id del:serviceId:serviceData. A colon inside serviceId shifts the split: ("a:b",
        // "c") reads back as serviceId a and serviceData b:c.
        return Principal.of(DelegatedPrincipal.class, serviceId + ":" + serviceData);
    }

    DelegatedPrincipal(String id, String data) {
        super(id, SCHEME, data);
    }

    public String serviceId() {
        return parsed.get()[0];
    }

    public String serviceData() {
        return parsed.get()[1];
    }

    private final ObservableLazy<String[]> parsed = ObservableLazy.of(() -> {
        // Limit 2 keeps any later colons in serviceData. Data without a colon throws here, and
        // callers reach that through serviceId or serviceData.
        String[] parts = data().split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("not a delegated principal: " + id());
        }
        return parts;
    });
}

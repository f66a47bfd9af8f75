/*
 * Principal with scheme oauth whose data has the form //domain/id, read back as opDomain and opId.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.core.jvm.ObservableLazy;

import java.util.Arrays;

public class OAuthPrincipal extends AbstractPrincipal<OAuthPrincipal> implements DataPrincipal<OAuthPrincipal> {
    public static final String SCHEME = "oauth";

    public static OAuthPrincipal of(String domain, String id) {
        return Principal.of(OAuthPrincipal.class, "//" + domain + "/" + id);
    }

    public String opDomain() {
        return parsed.get()[0];
    }

    public String opId() {
        return parsed.get()[1];
    }

    OAuthPrincipal(String id, String data) {
        super(id, SCHEME, data);
    }

    /**
     * "//d/u".split("/", 4) gives ["", "", d, u], and indexes 2 to 4 keep [d, u]. Limit 4 leaves
     * any further slashes inside the id.
     */
    private final ObservableLazy<String[]> parsed = ObservableLazy.of(() -> Arrays.copyOfRange(data().split("/", 4), 2, 4));
}

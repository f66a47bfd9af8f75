/*
 * Fallback principal for schemes that have no class of their own; it keeps whatever scheme was
 * parsed from the id.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public class OtherPrincipal extends AbstractPrincipal<OtherPrincipal> implements DataPrincipal<OtherPrincipal> {
    public static final String SCHEME = null;

    OtherPrincipal(String id, String scheme, String data) {
        super(id, scheme, data);
    }
}

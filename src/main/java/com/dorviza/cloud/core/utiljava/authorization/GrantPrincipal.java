/*
 * Principal with scheme grant whose data is itself parsed as another principal; for example,
 * grant:efi:x wraps efi:x.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public class GrantPrincipal extends AbstractPrincipal<GrantPrincipal> implements AbilityPrincipal<GrantPrincipal> {
    public static final String SCHEME = "grant";
    
    GrantPrincipal(String id, String data) {
        super(id, SCHEME, data);
        this._grant = Principal.of(data);
    }
    
    public Principal<?> grant() { return _grant; }

    private final Principal<?> _grant;
}

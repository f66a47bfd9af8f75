/*
 * Scoped principal with scheme eli, for example eli:b/x, typed as an ability and data principal.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public class LicensePrincipal extends AbstractScopeSupport<LicensePrincipal>
		implements AbilityPrincipal<LicensePrincipal>, DataPrincipal<LicensePrincipal> {
	public static final String SCHEME = "eli";

	LicensePrincipal(String id, String data) {
		super(id, SCHEME, data);
	}
}

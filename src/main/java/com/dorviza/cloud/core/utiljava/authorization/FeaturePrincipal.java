/*
 * Scoped principal with scheme efi, for example efi:b/x, typed as an ability, data and derived
 * principal.
 */
package com.dorviza.cloud.core.utiljava.authorization;

public class FeaturePrincipal extends AbstractScopeSupport<FeaturePrincipal>
		implements AbilityPrincipal<FeaturePrincipal>, DataPrincipal<FeaturePrincipal>, DerivedPrincipal<FeaturePrincipal> {
	public static final String SCHEME = "efi";

	FeaturePrincipal(String id, String data) {
		super(id, SCHEME, data);
	}
}

package com.dorviza.cloud.core.jvm.agent.client.java;

public interface Version {

	/**
	 * @return returns the version of the client, read from the package
	 *         implementation attributes of this class
	 */
	public static Version version() {
		// Returns the same instance on every call, held in a static field of VersionImpl.
		return VersionImpl.VERSION;
	}

	/**
	 * @param v the version to copy
	 */
	public static Version copy(Version v) {
		// Takes a local snapshot. On a proxy, reading the three accessors costs three cross calls.
		return new VersionImpl(v.org(), v.name(), v.rev());
	}

	/**
	 * @return the Implementation-Vendor captured by MANIFEST.MF
	 */
	public String org();

	/**
	 * @return the Implementation-Title captured by MANIFEST.MF
	 */
	public String name();

	/**
	 * @return the Implementation-Version captured by MANIFEST.MF
	 */
	public String rev();

}

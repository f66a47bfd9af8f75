/*
 * Supplies the client's own version, read once from the manifest attributes recorded for the
 * package of Version, with missing or empty values replaced by "dev". Instances are plain holders
 * of org, name and rev, and equality and hash cover all three.
 */
package com.dorviza.cloud.core.jvm.agent.client.java;

/* package local */class VersionImpl implements Version {
	/**
	 * Looks the version up from the package of this class (Implementation-Vendor,
	 * Implementation-Title, Implementation-Version). Absent values are set to
	 * 'dev'.
	 */
	/* package local */ static Version VERSION = versionImpl();

	/* package local */ static Version versionImpl() {
		// Version and VersionImpl share one package, so these are the attributes of the client's
		// own package.
		final Package pkg = Version.class.getPackage();
		return new VersionImpl(definedOrDev(pkg.getImplementationVendor()), definedOrDev(pkg.getImplementationTitle()),
				definedOrDev(pkg.getImplementationVersion()));
	}

	private static String definedOrDev(String x) {
		// A null or empty attribute becomes "dev", and any other value such as "1.2" is kept as
		// is.
		if (x == null || x.isEmpty()) {
			return "dev";
		}

		return x;
	}

	public final String org;
	public final String name;
	public final String rev;

	public VersionImpl(String vendor, String title, String ver) {
		this.org = vendor;
		this.name = title;
		this.rev = ver;
	}

	@Override
	public String org() {
		return org;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String rev() {
		return rev;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash is built from name, then org, then rev with prime 31, and a null field adds 0, so
		// it agrees with equals on the same three fields.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((org == null) ? 0 : org.hashCode());
		result = prime * result + ((rev == null) ? 0 : rev.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any Version implementation is accepted, including a proxy, since the other side is read
		// only through its accessors.
		if (!(obj instanceof Version)) {
			return false;
		}
		Version other = (Version) obj;
		// Each field is null-safe: two nulls match, and a null against a value does not.
		if (name == null) {
			if (other.name() != null) {
				return false;
			}
		} else if (!name.equals(other.name())) {
			return false;
		}
		if (org == null) {
			if (other.org() != null) {
				return false;
			}
		} else if (!org.equals(other.org())) {
			return false;
		}
		if (rev == null) {
			if (other.rev() != null) {
				return false;
			}
		} else if (!rev.equals(other.rev())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "VersionImpl [org=" + org + ", name=" + name + ", rev=" + rev + "]";
	}

}

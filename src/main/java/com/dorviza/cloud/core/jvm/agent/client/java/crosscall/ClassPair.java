/*
 * Key of a contract interface and a wrapped class, used to cache one reflector per pair. Equality
 * and hash cover both classes in order, so the same two classes give the same key, while the
 * swapped pair is a different key.
 */
package com.dorviza.cloud.core.jvm.agent.client.java.crosscall;

/* package local */class ClassPair {
	private final Class<?> contract;
	private final Class<?> wrapped;

	public ClassPair(Class<?> contract, Class<?> wrapped) {
		this.contract = contract;
		this.wrapped = wrapped;
	}

	public Class<?> getContract() {
		return contract;
	}

	public Class<?> getWrapped() {
		return wrapped;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Nulls contribute 0, matching the null handling in equals.
		result = prime * result + ((contract == null) ? 0 : contract.hashCode());
		result = prime * result + ((wrapped == null) ? 0 : wrapped.hashCode());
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
		// An exact class match is required, so an instance of a subclass never equals a ClassPair.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClassPair other = (ClassPair) obj;
		if (contract == null) {
			if (other.contract != null) {
				return false;
			}
		} else if (!contract.equals(other.contract)) {
			return false;
		}
		if (wrapped == null) {
			if (other.wrapped != null) {
				return false;
			}
		} else if (!wrapped.equals(other.wrapped)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ClassPair [contract=" + contract + ", wrapped=" + wrapped + "]";
	}

}

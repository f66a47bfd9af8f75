/*
 * Assembles the reflector for one contract/wrapped pair after letting the contract supply a
 * lookup: build scans the contract's public methods for a static injectLookup that takes exactly
 * this builder type and calls each one with this builder. The lookup can be set only once. A
 * contract without such a method gets a reflector with a null lookup, so its default methods are
 * forwarded like any other method.
 */
package com.dorviza.cloud.core.jvm.agent.client.java.crosscall;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Builds the {@link CrossInvocationReflector} of a contract/wrapped pair for
 * {@link CrossInvocationHub}. A contract may hand in a lookup through a static
 * method injectLookup(CrossInvocationReflectorBuilder).
 */
public class CrossInvocationReflectorBuilder {
	private final ClassPair subject;
	private final CrossInvocationHub hub;

	private MethodHandles.Lookup lookup = null;

	CrossInvocationReflectorBuilder(ClassPair pair, CrossInvocationHub hub) {
		this.subject = pair;
		this.hub = hub;
	}

	public void injectLookup(MethodHandles.Lookup lookup) {
		// A second injection or a null lookup throws, which keeps the first lookup in place.
		if (this.lookup == null && lookup != null) {
			this.lookup = lookup;
		} else {
			throw new IllegalStateException("injectLookup cannot be called twice or with null");
		}
	}

	CrossInvocationReflector build() {
		for (Method method : subject.getContract().getMethods()) {
			if (!Modifier.isStatic(method.getModifiers())) {
				continue;
			}

			if (!method.getName().equals("injectLookup")) {
				continue;
			}

			if (method.getParameterTypes().length != 1) {
				continue;
			}

			// The parameter must be exactly this class; a supertype or subtype does not match.
			if (method.getParameterTypes()[0] != CrossInvocationReflectorBuilder.class) {
				continue;
			}

			try {
				method.invoke(null, this);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Any failure, including an IllegalStateException thrown inside injectLookup,
				// stops building with IllegalStateException.
				throw new IllegalStateException("injectLookup call failed");
			}
		}

		return new CrossInvocationReflector(subject, hub, lookup);
	}

}

package com.dorviza.cloud.core.jvm.agent.client.java.crosscall;

import java.util.function.Function;

/**
 * Allows to create auto-adapters.
 */
public interface CrossInvocationHub {

	/**
	 * Every call returns a fresh hub with empty caches, so adapters from separate calls share
	 * nothing.
	 */
	public static CrossInvocationHub getInstance() {
		return new CrossInvocationHubImpl();
	}

	/**
	 * Adapts an instance of {wrapped} so that it can be used through the interface
	 * {contract}.
	 * 
	 * @param contract the contract that {wrapped} instances will be bound to
	 * @param wrapped  the "extern" class that is expected to reasonably match
	 *                 {contract} to be used as alike.
	 * @param instance an instance that is supposed to be of type {wrapped}
	 */
	public default <C, W> C adapt(Class<C> contract, Class<W> wrapped, W instance) {
		// Builds or reuses the cached adapter, then wraps this one instance.
		return adapter(contract, wrapped).apply(instance);
	}

	/**
	 * Allows to build an adapter function from the actual wrapped implementation to
	 * some equivalent contract.
	 * 
	 * @param contract
	 * @param wrapped
	 */
	public <C, W> Function<W, C> adapter(Class<C> contract, Class<W> wrapped);
}

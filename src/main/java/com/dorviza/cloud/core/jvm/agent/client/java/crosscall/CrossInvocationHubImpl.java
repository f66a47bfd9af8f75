/*
 * Builds adapter functions that turn an object of a wrapped class into a dynamic proxy
 * implementing a contract interface. For each contract/wrapped pair a reflector is built once and
 * cached, and for each contract the proxy constructor is looked up once and cached. The adapter
 * connects each instance to its own invocation handler and passes it to that constructor. Both
 * caches belong to one hub instance, and CrossInvocationHub.getInstance creates a new hub on each
 * call.
 */
package com.dorviza.cloud.core.jvm.agent.client.java.crosscall;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds caches for {@link CrossInvocationReflector}s and Constructors for
 * {@link Proxy} instances for contracts of {@link CrossInvocationHub}.
 */
/* package local */class CrossInvocationHubImpl implements CrossInvocationHub {
	private static final Logger eskoLog = LoggerFactory.getLogger(CrossInvocationHubImpl.class);

	/** cache for proxy constructors for contracts using a InvocationHandler */
	private ConcurrentMap<Class<?>, Constructor<?>> proxyConstructors = new ConcurrentHashMap<>();

	/** cache for direction and corresponding invocation caller */
	private ConcurrentMap<ClassPair, CrossInvocationReflector> reflectors = new ConcurrentHashMap<>();

	@Override
	public <C, W> Function<W, C> adapter(Class<C> contract, Class<W> wrapped) {
		// Proxy can only implement interfaces, so other contracts are rejected before anything is
		// cached.
		if (!contract.isInterface()) {
			throw new IllegalArgumentException(contract + "is not an interface");
		}

		// lazy loaded
		CrossInvocationReflector reflector = getReflector(new ClassPair(contract, wrapped));
		// Both lookups run once when the adapter is created, not per adapted instance, so a
		// failing injectLookup surfaces here.
		Function<InvocationHandler, C> constructor = getConstructor(contract);

		// a new proxy handler is created per adapted instance; null stays null
		return w -> w == null ? null : constructor.apply(reflector.connect(w));
	}

	private CrossInvocationReflector getReflector(ClassPair pair) {
		// The builder receives this hub so the reflector can later ask it for adapters of argument
		// and return types.
		return reflectors.computeIfAbsent(pair, p -> new CrossInvocationReflectorBuilder(p, this).build());
	}

	@SuppressWarnings("unchecked")
	private <T> Function<InvocationHandler, T> getConstructor(Class<T> contract) {
		Constructor<?> constructor = proxyConstructors.computeIfAbsent(contract, c -> {
			// The proxy class is defined in the contract's own class loader, the loader its
			// callers see.
			Class<?> proxyClass = Proxy.getProxyClass(contract.getClassLoader(), contract);

			try {
				// Proxy classes have a public constructor taking an InvocationHandler, so failure
				// here is treated as impossible and thrown as an AssertionError after logging.
				return proxyClass.getConstructor(InvocationHandler.class);
			} catch (NoSuchMethodException | SecurityException e) {
				AssertionError ae = new AssertionError("error when creating constructor", e);
				eskoLog.error(ae.getMessage(), ae);
				throw ae;
			}
		});

		// Each call builds a new proxy around the given handler.
		return ih -> {
			try {
				return (T) constructor.newInstance(ih);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				AssertionError a = new AssertionError("error when creating instance", e);
				eskoLog.error(a.getMessage(), a);
				throw a;
			}
		};
	}

}

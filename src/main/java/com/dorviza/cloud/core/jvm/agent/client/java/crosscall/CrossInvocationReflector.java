/*
 * Forwards calls made on a contract proxy to a matching method of the wrapped object, whose types
 * may come from another class loader. For each contract method, getCaller finds the wrapped method
 * with the same name and parameter types resolved in the wrapped class's loader. It caches a
 * caller that adapts arguments towards the wrapped side and the result back through the hub.
 * Default methods declared in both by a same-named interface run on the proxy itself through the
 * injected lookup. Each connected instance gets its own handler, which also caches results of
 * no-argument @idempotent methods.
 */
package com.dorviza.cloud.core.jvm.agent.client.java.crosscall;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package local */class CrossInvocationReflector {
	private static final Logger eskoLog = LoggerFactory.getLogger(CrossInvocationReflector.class);

	class CrossInvocationHandler implements InvocationHandler {
		private final Object wrapped;
		/**
		 * Results live as long as this handler, so they are cached per adapted instance.
		 */
		private final ConcurrentMap<Method, Object> idempotentResults = new ConcurrentHashMap<>();

		public CrossInvocationHandler(Object wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				if (method.isAnnotationPresent(idempotent.class)) {
					// The annotation only takes effect for calls without arguments; calls with
					// arguments log a warning and are forwarded on every call.
					if (args != null && args.length != 0) {
						eskoLog.warn("@idempotent annotation is ignored on method {} because it has args", method);
					} else {
						try {
							// Checked throwables are wrapped in CompletionException to leave the
							// lambda and unwrapped below, so callers see the original exception;
							// nothing is stored on failure or for a null result, so those calls
							// run again.
							return idempotentResults.computeIfAbsent(method, (t) -> {
								try {
									return getCaller(t).invoke(proxy, wrapped, args);
								} catch (Throwable e) {
									throw new CompletionException(e);
								}
							});
						} catch (CompletionException e) {
							throw e.getCause();
						}
					}
				}

				return getCaller(method).invoke(proxy, wrapped, args);
			} catch (Exception e) {
				eskoLog.trace("issue during cross invoke", e);
				throw e;
			}
		}
	}

	/** passes values through unchanged */
	private static Wrapper identity = o -> o;

	final ClassPair subject;
	final CrossInvocationHub hub;

	final MethodHandles.Lookup lookup;

	class DefaultMethodWrapper implements TargetMethodWrapper {
		final MethodHandle handle;

		public DefaultMethodWrapper(MethodHandle handle) {
			this.handle = handle;
		}

		@Override
		public Object invoke(Object receiver, Object target, Object[] args) throws Throwable {
			try {
				// The handle is bound to the proxy, so a default body's calls to abstract methods
				// go back through the handler; for example LoggingClient.logdata(name, Object)
				// reaches jsonRenderer() and logdata(name, String) this way.
				return handle.bindTo(receiver).invokeWithArguments(args);
			} catch (Exception e) {
				eskoLog.error("cross invocation exception", e);
				throw e;
			}
		}
	}

	class ForwardingTargetMethodWrapper implements TargetMethodWrapper {
		final Method targetMethod;
		final Wrapper resultWrapper;
		final Wrapper[] argumentWrappers;

		public ForwardingTargetMethodWrapper(Method targetMethod, Wrapper resultWrapper, Wrapper[] argumentWrappers) {
			this.targetMethod = targetMethod;
			this.resultWrapper = resultWrapper;
			this.argumentWrappers = argumentWrappers;
		}

		@Override
		public Object invoke(Object receiver, Object target, Object[] args) throws Throwable {
			try {
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						// Arguments are adapted in place in the proxy's array, one wrapper per
						// parameter position.
						args[i] = argumentWrappers[i].wrap(args[i]);
					}
				}

				// The wrapped method runs on the target, and its result is adapted to the
				// contract's return type.
				return resultWrapper.wrap((targetMethod.invoke(target, args)));
			} catch (Exception e) {
				eskoLog.error("cross invocation exception", e);
				// the wrapped method's own exception reaches the caller, not the reflection wrapper
				throw e instanceof InvocationTargetException ? e.getCause() : e;
			}
		}
	}

	/*
	 * per Method cache of the TargetMethodWrapper used to call the wrapped object
	 */
	final ConcurrentMap<Method, TargetMethodWrapper> reflections = new ConcurrentHashMap<>();

	CrossInvocationReflector(ClassPair pair, CrossInvocationHub hub, MethodHandles.Lookup lookup) {
		this.subject = pair;
		this.hub = hub;
		this.lookup = lookup;
	}

	TargetMethodWrapper getCaller(Method method) {
		// A caller is built once per contract Method and then reused.
		return reflections.computeIfAbsent(method, m -> {
			try {
				Wrapper[] argWrapper;
				Class<?>[] argClasses;
				{
					Class<?>[] argTypes = method.getParameterTypes();
					argClasses = new Class<?>[argTypes.length];
					argWrapper = new Wrapper[argTypes.length];

					for (int i = 0; i < argTypes.length; i++) {
						Class<?> argType = argTypes[i];
						// Primitive types are shared by all class loaders and pass through
						// unchanged.
						if (argType.isPrimitive()) {
							argClasses[i] = argType;
							argWrapper[i] = identity;
						} else {
							// The class of the same name is resolved and initialized in the
							// wrapped class's loader.
							Class<?> wClass = Class.forName(argType.getName(), true,
									subject.getWrapped().getClassLoader());

							argClasses[i] = wClass;
							// If the wrapped-side class accepts the argument as is, nothing is
							// adapted; otherwise the hub wraps it in a proxy of the wrapped-side
							// type, which must therefore be an interface.
							if (wClass.isAssignableFrom(argType)) {
								argWrapper[i] = identity;
							} else {
								@SuppressWarnings("unchecked")
								final Function<Object, Object> func = (Function<Object, Object>) (Function<?, ?>) hub
										.adapter(wClass, argType);
								argWrapper[i] = func::apply;
							}
						}
					}
				}

				// getMethod only finds public methods, and a missing one ends up as the version
				// mismatch below.
				final Method wMethod = subject.getWrapped().getMethod(m.getName(), argClasses);
				// The contract's own default body is used only with an injected lookup and when
				// both methods are default methods declared by interfaces of the same canonical
				// name.
				if (lookup != null && m.isDefault() && wMethod.isDefault()
						&& m.getDeclaringClass().getCanonicalName().equals(wMethod.getDeclaringClass().getCanonicalName())
						)
				{
					// unreflectSpecial needs a lookup with private access to the declaring
					// interface, such as the one LoggingClient.injectLookup hands in.
					return new DefaultMethodWrapper(lookup.unreflectSpecial(m, m.getDeclaringClass()));
				}

				final Class<?> contractReturnType = m.getReturnType();
				final Class<?> wClass = wMethod.getReturnType();
				// A String result is assignable and passes unchanged, while a LoggingClient from
				// the other loader is not and is adapted into a proxy of the contract's
				// LoggingClient.
				if (contractReturnType.isAssignableFrom(wClass)) {
					// no re-wrapping necessary
					return new ForwardingTargetMethodWrapper(wMethod, identity, argWrapper);
				} else {
					@SuppressWarnings("unchecked")
					final Function<Object, Object> func = (Function<Object, Object>) (Function<?, ?>) hub
							.adapter(contractReturnType, wClass);
					return new ForwardingTargetMethodWrapper(wMethod, func::apply, argWrapper);
				}
			} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalAccessException e) {
				// Every lookup failure is reported as a version mismatch; since it escapes
				// computeIfAbsent, nothing is cached and the next call tries again.
				IllegalStateException illegal = new IllegalStateException("cross invocation version mismatch", e);
				eskoLog.error(illegal.getMessage(), illegal);
				throw illegal;
			}
		});
	}

	/**
	 * A new handler is created for each connected object, which keeps the idempotent caches apart.
	 */
	InvocationHandler connect(Object wrapped) {
		return new CrossInvocationHandler(wrapped);
	}

	static interface Wrapper {
		/**
		 * May throw, so hub adapter functions can serve as wrappers.
		 */
		Object wrap(Object o) throws Exception;
	}

	/* this is == Method, but for an actual object instance */
	static interface TargetMethodWrapper {
		/**
		 * Receiver is the proxy and target is the wrapped object; default-method callers use only
		 * the receiver.
		 */
		Object invoke(Object receiver, Object target, Object[] args) throws Throwable;
	}

}

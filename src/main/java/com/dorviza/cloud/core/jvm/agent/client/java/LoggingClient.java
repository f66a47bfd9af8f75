package com.dorviza.cloud.core.jvm.agent.client.java;

import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.CrossInvocationReflectorBuilder;
import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.idempotent;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Quick access client to the ECC logging infrastructure. Available for use by
 * custom libraries to add custom log data.
 */
public interface LoggingClient {

	/**
	 * Fallback renderer, uses the string form of the object.
	 */
	public static final Function<Object, String> DEFAULT_JSONRENDERER = x -> "" + x;

	/**
	 * Returns Logging client
	 */
	public static LoggingClient logClient() {
		return AgentClient.instance().loggingClient();
	}

	/**
	 * Hands a lookup of this interface to the builder, so that default methods
	 * can be invoked across class loaders.
	 * 
	 * @param builder the builder receiving the lookup
	 */
	public static void injectLookup(CrossInvocationReflectorBuilder builder) {
		// CrossInvocationReflectorBuilder finds this static method by its name and parameter type.
		// The lookup lets default methods run on this side through unreflectSpecial.
		builder.injectLookup(MethodHandles.lookup());
	}

	/**
	 * Adds log data under the given name.
	 * 
	 * @param name  the key of the log data
	 * @param value produces the value to be logged
	 */
	public Object logdata(String name, Callable<String> value);

	/**
	 * Helper method to avoid extraneous variety of method "logdata(...)" Will
	 * generate a lambda to bridge the renderer into Callable<String>.
	 */
	public default <T> Object logdata(String name, T instance, Function<T, String> jsonRenderer) {
		// Rendering waits until the Callable is called, and it runs again on every call.
		Callable<String> callable = () -> jsonRenderer.apply(instance);
		return logdata(name, callable);
	}

	/**
	 * Handles objects by calling the JSon Renderer. With the default renderer the
	 * value is rendered on the spot, otherwise rendering is deferred to
	 * {@link #logdata(String, Object, Function)}.
	 */
	public default Object logdata(String name, Object defaultMapping) {

		Function<Object, String> renderer = this.jsonRenderer();
		// This is an identity check, so only the constant itself counts and an equal lambda does
		// not. The renderer returns a String, so the String overload is chosen, and null becomes
		// "null".
		if (renderer == DEFAULT_JSONRENDERER) {
			// the default renderer is evaluated on the spot
			return logdata(name, renderer.apply(defaultMapping));
		}

		// With any other renderer the object is captured, and rendering happens only when the
		// Callable runs.
		return logdata(name, defaultMapping, renderer);
	}

	/**
	 * Provides a number to be logged.
	 * 
	 * @param key
	 * @param payload
	 */
	public Object logdata(String key, Number payload);

	/**
	 * Provides a boolean to be logged.
	 * 
	 * @param key
	 * @param payload
	 */
	public Object logdata(String key, Boolean payload);

	/**
	 * Provides a String to be logged.
	 * 
	 * @param key
	 * @param payload
	 */
	public Object logdata(String key, String payload);

	/**
	 * Provides a JSon renderer function for objects. By default this is the
	 * renderer of the {@link LogJsonRendererFactory} found via the ServiceLoader,
	 * or {@link #DEFAULT_JSONRENDERER} if there is none.
	 */
	@idempotent
	public default Function<Object, String> jsonRenderer() {
		// Because this is @idempotent, a proxied client fetches the renderer once per adapted
		// instance.
		return LoggingClientHelper.getJsonRenderer();
	}

}

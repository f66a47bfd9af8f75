package com.dorviza.cloud.core.jvm.agent.client.java;

import java.util.function.Function;

/**
 * Service interface, looked up via the ServiceLoader, that supplies the json
 * renderer for log data.
 */
public interface LogJsonRendererFactory {
	/**
	 * LoggingClientHelper calls this once per factory, and the chosen result is kept in a static
	 * field.
	 */
	public Function<Object, String> jsonRenderer();

}

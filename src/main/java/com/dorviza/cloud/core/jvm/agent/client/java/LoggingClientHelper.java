package com.dorviza.cloud.core.jvm.agent.client.java;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains the json renderer from a {@link LogJsonRendererFactory} service.
 */
/* package local */ class LoggingClientHelper {

	private final static Logger eskoLog = LoggerFactory.getLogger(LoggingClientHelper.class);

	/**
	 * The json renderer, determined exactly once.
	 */
	private static final Function<Object, String> jsonRenderer = obtainJsonRenderer();

	private static Function<Object, String> obtainJsonRenderer() {

		// ServiceLoader.load(Class) searches the context class loader of the thread that first
		// initialises this class.
		ServiceLoader<LogJsonRendererFactory> sloader = ServiceLoader.load(LogJsonRendererFactory.class);
		// accepts the first entry, but logs an error if there are more factories

		for (Iterator<LogJsonRendererFactory> iter = sloader.iterator(); iter.hasNext();) {
			// A factory that throws is logged and skipped. The first one that succeeds wins, and
			// at most one extra factory is reported.
			try {
				LogJsonRendererFactory impl = iter.next();
				Function<Object, String> f = impl.jsonRenderer();

				if (iter.hasNext()) {
					eskoLog.error("multiple LogJsonRendererFactories found, using {}, also found {}", impl,
							iter.next());
				}
	
				return f;
			}
			catch (Exception e) {
				// logged only, the next factory is tried
				eskoLog.error("issue when obtaining json renderer", e);
			}
		}

		return LoggingClient.DEFAULT_JSONRENDERER;
	}

	/* package local */
	static Function<Object, String> getJsonRenderer() {
		return jsonRenderer;
	}

}

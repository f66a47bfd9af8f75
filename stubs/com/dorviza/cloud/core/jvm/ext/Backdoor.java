/*
 * STAND-IN for the JVM agent's backdoor, which the real agent installs into the JVM. It is not
 * the agent: it hands out one local Agent (see Agent.java) so that the agent client can run here.
 */
package com.dorviza.cloud.core.jvm.ext;

public class Backdoor {

	private static final Agent AGENT = new Agent();

	protected Backdoor() {
	}

	protected static Agent agent() {
		return AGENT;
	}
}

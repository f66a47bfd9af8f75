package com.dorviza.cloud.core.jvm.agent.client.java;

import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.CrossInvocationHub;
import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.idempotent;
import com.dorviza.cloud.core.jvm.ext.Agent;

import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * "Quick access" accessors for utility services, backed by the agent returned
 * by {@link BackdoorAccess#agent()}.
 */
public interface AgentClient {

	/**
	 * Never returns null. Shortcuts to {@link AgentClientHolder#SINGLETON}
	 */
	public static AgentClient instance() {
		// The holder class is initialised once, on first use and thread-safely, so newInstance
		// runs only once. If it throws, this call and every later call fail.
		return AgentClientHolder.SINGLETON;
	}

	/**
	 * Constructs a new client to the eccjvm-agent running in the same jvm. If the
	 * versions of client and agent differ, a warning is logged.
	 */
	public static AgentClient newInstance() {
		final Agent agent = BackdoorAccess.agent();

		// cross call proxy, mapped onto the agent instance of the other class loader
		@SuppressWarnings("unchecked")
		final Class<Agent> agentClass = (Class<Agent>) agent.getClass();
		// Each AgentClient method is forwarded to the public method of the agent's class with the
		// same name and parameter types. That method is looked up on its first call.
		final AgentClient instance = CrossInvocationHub.getInstance().adapt(AgentClient.class,
				agentClass, agent);

		// if the versions are different, print a warning
		final Version clientVersion = Version.version();
		final Version agentVersion = instance.version();

		// Names may differ after the shared prefix, but org and rev must match exactly. A build
		// without manifest attributes reports name 'dev', so it always warns.
		if (!(clientVersion.org().equals(agentVersion.org())
				&& clientVersion.name().startsWith(AgentClientHolder.AGENT_PREFIX)
				&& agentVersion.name().startsWith(AgentClientHolder.AGENT_PREFIX)
				&& clientVersion.rev().equals(agentVersion.rev()))) {
			LoggerFactory.getLogger(AgentClient.class).warn("agent client version mismatch, got {} expected {}",
					Version.copy(agentVersion), clientVersion);
		}

		return instance;
	}

	/**
	 * Returns the agent's runtime version.
	 */
	@idempotent
	public Version version();

	/**
	 * Exposes logging functionality.
	 */
	@idempotent
	public LoggingClient loggingClient();

	/**
	 * Exposes utility functions.
	 */
	@idempotent
	public UtilClient utilClient();

	/**
	 * Returns the Cloud environment.
	 */
	@idempotent
	public CloudEnv cloudEnv();

	/**
	 * Returns key-value pairs to be used in Log Events.
	 */
	@idempotent
	public Map<String, String> logEventContext();
}

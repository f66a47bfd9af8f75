package com.dorviza.cloud.core.jvm.agent.client.java;

/**
 * Holds the singleton.
 * 
 * {@link AgentClient#instance()} shortcuts to this class.
 */
/* package local */class AgentClientHolder {
	/**
	 * Name prefix that both client and agent versions are expected to carry,
	 * checked by {@link AgentClient#newInstance()}.
	 */
	/* package local */ static final String AGENT_PREFIX = "eccjvm-agent";

	/**
	 * The singleton, initialized using {@link AgentClient#newInstance()} when this
	 * class is first used.
	 */
	/* package local */ static final AgentClient SINGLETON = AgentClient.newInstance();

}

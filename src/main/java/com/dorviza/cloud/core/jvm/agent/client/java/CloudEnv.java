package com.dorviza.cloud.core.jvm.agent.client.java;

/**
 * Environment related properties provided by the Cloud platform.
 */
public interface CloudEnv {

	/**
	 * @return the token proxy tag of this workload
	 */
	public String token();

	/**
	 * @return the 'sdf-proxy' tag of this workload
	 */
	public String proxy();

	/**
	 * @return the 'sdf-srvid' tag assigned to this service instance
	 */
	public String srvid();
}

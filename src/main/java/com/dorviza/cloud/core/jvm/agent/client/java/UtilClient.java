package com.dorviza.cloud.core.jvm.agent.client.java;

import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.idempotent;
import com.dorviza.cloud.core.jvm.agent.client.java.util.VeryRandom;

/**
 * Exposes utility services.
 */
public interface UtilClient {

	/**
	 * @return the agent's {@link VeryRandom}
	 */
	@idempotent
	public VeryRandom veryRandom();

	/**
	 * Encodes bytes as Base58.
	 * 
	 * @param bytes the bytes to encode
	 */
	public String encodeBase58(byte[] bytes);

	/**
	 * Decodes a Base58 encoded string into a byte[].
	 * 
	 * @param encoded
	 */
	public byte[] decodeBase58(String encoded);

	/**
	 * @return true if the agent was loaded in debug mode
	 */
	@Deprecated
	public boolean debug();
}

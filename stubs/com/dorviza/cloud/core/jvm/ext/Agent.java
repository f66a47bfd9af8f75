/*
 * STAND-IN for the JVM agent, a host program that can't be had here. Its public methods match
 * AgentClient's and do the work locally: log data objects that render "key=value", SecureRandom
 * randomness, Base58 through bitcoinj, and the cloud environment from the COM_ESKO_CLOUD_CORE_*
 * system properties or environment variables.
 */
package com.dorviza.cloud.core.jvm.ext;

import com.dorviza.cloud.core.jvm.agent.client.java.CloudEnv;
import com.dorviza.cloud.core.jvm.agent.client.java.LoggingClient;
import com.dorviza.cloud.core.jvm.agent.client.java.UtilClient;
import com.dorviza.cloud.core.jvm.agent.client.java.Version;
import com.dorviza.cloud.core.jvm.agent.client.java.util.VeryRandom;
import com.dorviza.cloud.core.utiljava.core.env.EnvConstants;
import com.dorviza.cloud.core.utiljava.core.env.EnvUtil;
import com.dorviza.cloud.core.utiljava.core.jvm.JVM;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bitcoinj.core.Base58;

public class Agent {

	/** A piece of log data; rendered as key=value, its value computed when rendered. */
	public static final class LogData {
		private final String key;
		private final Callable<?> value;

		LogData(String key, Callable<?> value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			try {
				return key + "=" + value.call();
			} catch (Exception e) {
				return key + "=!" + e;
			}
		}
	}

	private final SecureRandom random = new SecureRandom();

	private final VeryRandom veryRandom = new VeryRandom() {
		@Override
		public void veryRandom(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		public String veryRandom58(int length) {
			byte[] bytes = new byte[length];
			veryRandom(bytes);
			return Base58.encode(bytes);
		}

		@Override
		public int randomStringBytes() {
			return 16;
		}

		@Override
		public SecureRandom newVerySecureRandom() {
			return new SecureRandom(random.generateSeed(32));
		}
	};

	private final LoggingClient loggingClient = new LoggingClient() {
		@Override
		public Object logdata(String name, Callable<String> value) {
			return new LogData(name, value);
		}

		@Override
		public Object logdata(String key, Number payload) {
			return new LogData(key, () -> payload);
		}

		@Override
		public Object logdata(String key, Boolean payload) {
			return new LogData(key, () -> payload);
		}

		@Override
		public Object logdata(String key, String payload) {
			return new LogData(key, () -> payload);
		}
	};

	private final UtilClient utilClient = new UtilClient() {
		@Override
		public VeryRandom veryRandom() {
			return veryRandom;
		}

		@Override
		public String encodeBase58(byte[] bytes) {
			return Base58.encode(bytes);
		}

		@Override
		public byte[] decodeBase58(String encoded) {
			try {
				return Base58.decode(encoded);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public boolean debug() {
			return JVM.get().debug();
		}
	};

	private final CloudEnv cloudEnv = new CloudEnv() {
		@Override
		public String token() {
			return EnvUtil.getSystemPropOrEnv(EnvConstants.TOKEN);
		}

		@Override
		public String proxy() {
			return EnvUtil.getSystemPropOrEnv(EnvConstants.PROXY);
		}

		@Override
		public String srvid() {
			return EnvUtil.getSystemPropOrEnv(EnvConstants.SRVID);
		}
	};

	public Version version() {
		Package pkg = Agent.class.getPackage();
		String org = pkg.getImplementationVendor(), title = pkg.getImplementationTitle(), rev = pkg.getImplementationVersion();
		return new Version() {
			public String org() { return org == null ? "dev" : org; }
			public String name() { return title == null ? "eccjvm-agent-stand-in" : title; }
			public String rev() { return rev == null ? "dev" : rev; }
		};
	}

	public LoggingClient loggingClient() {
		return loggingClient;
	}

	public UtilClient utilClient() {
		return utilClient;
	}

	public CloudEnv cloudEnv() {
		return cloudEnv;
	}

	/** the service id and proxy of the cloud environment, where they are set */
	public Map<String, String> logEventContext() {
		Map<String, String> context = new HashMap<>();
		if (cloudEnv.srvid() != null) context.put("srvid", cloudEnv.srvid());
		if (cloudEnv.proxy() != null) context.put("proxy", cloudEnv.proxy());
		return context;
	}
}

package com.dorviza.cloud.core.jvm.agent.client.java;

import com.dorviza.cloud.core.jvm.ext.Agent;
import com.dorviza.cloud.core.jvm.ext.Backdoor;

/**
 * Shortcuts to {@link Backdoor#agent()} for this package.
 */
/* package local */final class BackdoorAccess extends Backdoor {

	/**
	 * Makes Backdoor.agent() reachable from this package, since protected members are also visible
	 * within the package.
	 */
	protected static Agent agent() {
		return Backdoor.agent();
	}

}

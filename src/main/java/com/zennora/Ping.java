package com.zennora;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Checks whether the internet is reachable from the current network.
 */
public class Ping {
	/** System property that replaces every target, e.g. a loopback address for runs and tests. */
	public static final String HOST_PROPERTY = "ez.see.ping.host";
	static final int TIMEOUT = 3000;

	/**
	 * Returns the address that answered, or "failed".
	 */
	public String pingHost(String host) {
		String target = System.getProperty(HOST_PROPERTY, host);
		try {
			if (InetAddress.getByName(target).isReachable(TIMEOUT))
				return target;
		} catch (IOException e) {
		}
		return "failed";
	}
}

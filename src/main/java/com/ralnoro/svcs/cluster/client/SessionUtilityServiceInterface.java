package com.ralnoro.svcs.cluster.client;

/**
 * Keeps the sessions of a client alive on the nodes it uses.
 */
public interface SessionUtilityServiceInterface {
	/**
	 * Pings the known session targets.
	 * @return the effective max inactive session interval, in seconds
	 */
	int sessionCheck();
}

package com.ralnoro.svcs.cluster.httpinvoker;

/**
 * Interface for checking if an instance of a remote service is available.
 */
public interface AvailabilityInterface {
	/**
	 * Call a remote service to check if it is available.
	 * @return <code>true</code> if the service is available
	 */
	public boolean check();
}

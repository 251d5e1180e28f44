package com.ralnoro.svcs.cluster.httpinvoker;

/**
 * A simple healthcheck service used to determine when the context is available.
 */
public class AvailabilityService implements AvailabilityInterface {

	@Override
	public boolean check() {
		// Always true; receiving any answer at all is the signal.
		return true;
	}

}

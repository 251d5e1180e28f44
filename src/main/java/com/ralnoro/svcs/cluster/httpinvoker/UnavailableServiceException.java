package com.ralnoro.svcs.cluster.httpinvoker;

/**
 * Thrown when a service could not be found and accessed for too long.
 */
public class UnavailableServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnavailableServiceException(String message) {
		super(message);
	}
}

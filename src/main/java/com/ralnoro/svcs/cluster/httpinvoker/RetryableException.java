package com.ralnoro.svcs.cluster.httpinvoker;

/**
 * Thrown by a {@link ServiceCallback} to have the URL it was given counted as
 * failed and the call tried again.
 */
public class RetryableException extends Exception {

	private static final long serialVersionUID = 1L;

	public RetryableException() {
		super();
	}

	public RetryableException(String detail, Throwable cause) {
		super(detail, cause);
	}

	public RetryableException(String detail) {
		super(detail);
	}

	public RetryableException(Throwable cause) {
		super(cause);
	}
}

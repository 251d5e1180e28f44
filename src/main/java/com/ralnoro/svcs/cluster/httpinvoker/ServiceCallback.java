/*
 * Callback that calls a service at the given URL and may throw RetryableException.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

public interface ServiceCallback {
	void callService(String url) throws RetryableException, Throwable;
}

/*
 * Stand-in for the remoting extension module, which cannot be had: works on the result
 * of a remote invocation before it is sent back.
 */
package com.ralnoro.svcs.remoting;

import org.springframework.remoting.support.RemoteInvocationResult;

public interface RemoteInvocationResultProcessor {
    void process(RemoteInvocationResult rir);
}

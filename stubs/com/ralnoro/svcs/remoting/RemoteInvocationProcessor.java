/*
 * Stand-in for the remoting extension module, which cannot be had: works on a remote
 * invocation before it is carried out, and after.
 */
package com.ralnoro.svcs.remoting;

import org.springframework.remoting.support.RemoteInvocation;

public interface RemoteInvocationProcessor {
    void process(RemoteInvocation ri);

    void finish(RemoteInvocation ri);
}

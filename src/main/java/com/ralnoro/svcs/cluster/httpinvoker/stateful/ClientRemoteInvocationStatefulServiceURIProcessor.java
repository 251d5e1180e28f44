/*
 * Copies the sticky selection target held by StickyRandomPolicy onto each outgoing remote
 * invocation as a string attribute. ServerRemoteInvocationStatefulServiceURIProcessor reads that
 * attribute back on the receiving side.
 */
package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;

import java.net.URI;

import org.apache.log4j.Logger;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Sets the attribute <code>sasStatefulServiceURI</code> to any statefulServiceURI
 * that might be set in StickyRandomPolicy.
 * <p>Used in conjuntion with:</p>
 * <ul>
 * <li><code>ServerRemoteInvocationStatefulServiceURIProcessor</code></li>
 * <li><code>com.ralnoro.svcs.cluster.balance.StickyRandomPolicy</code></li>
 * <li><code>SessionRouteHolder</code></li>
 * </ul>
 */
public class ClientRemoteInvocationStatefulServiceURIProcessor
        implements RemoteInvocationProcessor 
{
    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.remoting.RemoteInvocationProcessor#process(org.springframework.remoting.support.RemoteInvocation)
     */
    public void process(RemoteInvocation ri) 
    {
        // Set earlier in the same call, for example by StatefulInvocationInterceptor or by a drop
        // box key lookup just before the remote call.
        URI statefulServiceURI = StickyRandomPolicy.getSelectionTarget();
        // With no target, no attribute is added, so the receiving processor leaves its selected
        // URI unset.
        if (statefulServiceURI != null) 
        {
            String value = statefulServiceURI.toString();
            // The receiver parses this string back into a URI and throws a RuntimeException if it
            // cannot.
            ri.addAttribute(StickyRandomPolicy.STATEFUL_SERVICE_URI_NAME, value);
            _logger.debug("set URI " + value);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.remoting.RemoteInvocationProcessor#finish(org.springframework.remoting.support.RemoteInvocation)
     */
    public void finish(RemoteInvocation ri) 
    {
        // nothing to do
    }

    private static final Logger _logger = Logger
            .getLogger(ClientRemoteInvocationStatefulServiceURIProcessor.class);
}

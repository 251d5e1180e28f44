package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.remoting.MutableRemoteInvocationAttributeResult;
import com.ralnoro.svcs.remoting.RemoteInvocationResultProcessor;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.SessionUtils;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * This class is similar to the ServerRemoteInvocationStatefulServiceURIProcessor, 
 * however rather than observing the incoming http request, it processes the
 * http response. The result id (identifying the returned stateful object) and the stateful
 * object uri (identifying the host on which the stateful object was created) are
 * stored in the HttpSession for the processing of future method calls on the 
 * same stateful object.
 * <p>
 * Used in conjuntion with:
 * <ul>
 * <li><code>ServerRemoteInvocationStatefulServiceURIProcessor</code></li>
 * <li><code>com.ralnoro.svcs.cluster.balance.StickyRandomPolicy</code></li>
 * <li><code>SessionRouteHolder</code></li>
 * </ul>
 */
public class ServerRemoteInvocationStatefulServiceResultURIProcessor 
        implements RemoteInvocationResultProcessor 
{
    private static final Logger logger = Logger
            .getLogger(ServerRemoteInvocationStatefulServiceResultURIProcessor.class);

    /**
     * When set to null, process does nothing.
     */
    private Set<String> returnsStatefulMethodNamesSet = new HashSet<String>(1);

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.remoting.RemoteInvocationResultProcessor#process(org.springframework.remoting.support.RemoteInvocationResult)
     */
    public void process(RemoteInvocationResult rir) 
    {
        // Only mutable results carry attributes; others pass through untouched.
        if (rir instanceof MutableRemoteInvocationAttributeResult
                && returnsStatefulMethodNamesSet != null) 
        {
            MutableRemoteInvocationAttributeResult riar = (MutableRemoteInvocationAttributeResult) rir;
            
            RemoteInvocation ri = riar.getRemoteInvocation();
            // A missing invocation gives a null name, which matches only if null was added as a
            // name.
            String methodName = ri != null ? ri.getMethodName() : null;
            
            if (returnsStatefulMethodNamesSet.contains(methodName)) 
            {
                // A null choice means no node was recorded for this call, so nothing is mapped.
                URI uri = StickyRandomPolicy.getRandomChoice();
                
                if (uri != null) 
                {
                    // Cleared so the choice cannot leak into the next request served by this
                    // thread.
                    StickyRandomPolicy.clearRandomChoice();
                    
                    String uriStr = uri.toString();
                    String id = StatefulServiceResultIdHolder.getId();
                    
                    // The id on this thread wins over the result attribute.
                    if (id == null) // only read the result attribute if ThreadLocal empty
                        id = (String) riar.getAttribute("sasStatefulServiceResultId");
                    
                    // The session maps stateful id to URI string.
                    // ServerRemoteInvocationStatefulServiceURIProcessor reads it on later calls.
                    SessionUtils.putObjectInSession(id, uriStr);

                    if (logger.isDebugEnabled())
                        logger.debug("mapped id to uri: " + id + "=" + uriStr);
                }
            }
        }
    }

    /**
     * Set a methods which return the stateful services and
     * which the facilities involved so that they can observe the 
     * exchange between client and server.
     * 
     * @param returnsStatefulMethodName Method name.
     */
    public void setReturnsStatefulMethodName(String returnsStatefulMethodName) 
    {
        // This adds to whichever set is current, so names added before
        // setReturnsStatefulMethodNames are lost.
        returnsStatefulMethodNamesSet.add(returnsStatefulMethodName);
    }

    /**
     * Set a Set of methods which:
     * <ul>
     * <li>create stateful objects and,</li>
     * <li>for which the facilities involved so that they can observe the 
     * exchange between client and server.</li>
     * </ul>
     * @param returnsStatefulMethodNamesSet Set of names of stateful methods.
     */
    public void setReturnsStatefulMethodNames(Set<String> returnsStatefulMethodNamesSet) 
    {
        // This replaces the set, and null turns the processor off.
        this.returnsStatefulMethodNamesSet = returnsStatefulMethodNamesSet;
    }
}

package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.SessionUtils;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceIdHolder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Retrieves any attribute value for <code>sasStatefulServiceURI</code> and stores it
 * in <code>StickyRandomPolicy</code>.
 * <p>
 * Looks up the stateful object's URI in the HttpSession to route
 * method calls on the same stateful object, and removes that mapping
 * when a deleting method has been invoked.
 * <p>
 * Used in conjunction with:
 * <ul>
 * <li><code>ServerRemoteInvocationStatefulServiceResultURIProcessor</code></li>
 * <li><code>ClientRemoteInvocationStatefulServiceURIProcessor</code></li>
 * <li><code>com.ralnoro.svcs.cluster.balance.StickyRandomPolicy</code></li>
 * <li><code>SessionRouteHolder</code></li>
 * </ul>
 */
public class ServerRemoteInvocationStatefulServiceURIProcessor 
        implements RemoteInvocationProcessor 
{
    private static final Logger logger = Logger
            .getLogger(ServerRemoteInvocationStatefulServiceURIProcessor.class);

    private Set<String> deleteStatefulMethodNames = new HashSet<String>(1);

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.remoting.RemoteInvocationProcessor#process(org.springframework.remoting.support.RemoteInvocation)
     */
    public void process(RemoteInvocation ri) 
    {
        // The attribute sent by ClientRemoteInvocationStatefulServiceURIProcessor.
        String selectedUriStr = (String) ri.getAttribute(StickyRandomPolicy.STATEFUL_SERVICE_URI_NAME);
        
        if (selectedUriStr != null) 
        {
            try 
            {
                //
                // URI provided in the invocation attributes, so make the selection
                //
                URI selectedUri = new URI(selectedUriStr);
                
                if (selectedUri != null) 
                {
                    // The selected URI is separate from the selection target. DropBox.store reads
                    // it to build keys.
                    StickyRandomPolicy.setSelectedURI(selectedUri);
                    
                    if (logger.isDebugEnabled())
                        logger.debug("set selected uri: " + selectedUri);
                }
            } 
            catch (URISyntaxException e) 
            {
                logger.error("Syntax error in selected URI: " + selectedUriStr, e);
                // A malformed URI fails the whole invocation instead of falling back to random
                // routing.
                throw new RuntimeException("Syntax error in selected URI: "
                        + selectedUriStr, e);
            }
        }

        //
        // Find Id to see if a URI is mapped to it in the session
        //
        String id = StatefulServiceIdHolder.getId();
        
        // The id on this thread wins over the invocation attribute.
        if (id == null) // only read the invocation attribute if ThreadLocal empty 
        {
        	id = (String) ri.getAttribute("sasStatefulServiceId");
        }

        if (id != null) // have uri for id if in the session
        {
            // Written by ServerRemoteInvocationStatefulServiceResultURIProcessor when the stateful
            // object was created.
            String uriStr = (String) SessionUtils.getObjectFromSession(id);
            
            if (uriStr != null) 
            {
                try 
                {
                	//
                    // Stateful object exists in the cluster, so set the target
                    //
                    URI uri = new URI(uriStr);
                    
                    // This pins the call to the node holding the stateful object.
                    StickyRandomPolicy.setSelectionTarget(uri);
                    
                    if (logger.isDebugEnabled())
                        logger.debug("set selection target uri: " + uri);
                }
                catch (URISyntaxException e) 
                {
                    logger.error("Syntax error in URI: " + uriStr, e);
                    throw new RuntimeException("Syntax error in selection target URI: "
                            + uriStr, e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.remoting.RemoteInvocationProcessor#finish(org.springframework.remoting.support.RemoteInvocation)
     */
    public void finish(RemoteInvocation ri) 
    {
        // Per-thread routing state is cleared after every call so the next request on this thread
        // starts without it.
        StickyRandomPolicy.clearSelectionTarget();
        
        if (logger.isDebugEnabled())
            logger.debug("cleared selection target of StickyRandomPolicy");

        // A null set turns deletion handling off.
        if (deleteStatefulMethodNames != null
                && deleteStatefulMethodNames.contains(ri.getMethodName())) 
        {
            String id = StatefulServiceIdHolder.getId();
            if (id == null)
                id = (String) ri.getAttribute("sasStatefulServiceId");

            // Only an existing mapping is removed, so later calls with this id balance freely.
            if (SessionUtils.getObjectFromSession(id) != null)
            {
                SessionUtils.removeObjectFromSession(id);

                if (logger.isDebugEnabled())
                    logger.debug("removed id: " + id);
            }
        }

        // Cleared last, after deletion handling, in every call.
        StickyRandomPolicy.clearSelectedURI();
        
        if (logger.isDebugEnabled())
            logger.debug("cleared selected uri of StickyRandomPolicy");
    }

    /**
     * Add a method names which deletes stateful objects and
     * which the facilities involved so that they can observe the 
     * exchange between client and server.
     * 
     * @param deleteStatefulMethodName Name of the stateful method.
     */
    public void setDeleteStatefulMethodName(String deleteStatefulMethodName) 
    {
        // This adds to whichever set is current, so names added before
        // setDeleteStatefulMethodNames are lost.
        deleteStatefulMethodNames.add(deleteStatefulMethodName);
    }

    /**
     * Set Set containing method names which deletes stateful objects and
     * which the facilities involved so that they can observe the 
     * exchange between client and server.
     * 
     * @param deleteStatefulMethodNames Set of names of stateful methods.
     */
    public void setDeleteStatefulMethodNames(Set<String> deleteStatefulMethodNames) 
    {
        this.deleteStatefulMethodNames = deleteStatefulMethodNames;
    }
}

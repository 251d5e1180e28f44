package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.framework.annotation.services.DeletesStateful;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceIdHolder;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Uses the http invoker stuff to generate a proxy which coordinates with the 
 * remote counterpart to track stateful service objects.
 * <p>
 * Based on <code>
 * com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService</code>.
 * 
 * @see com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService
 */
public class AutoDiscoveredCreatesStatefulHttpService extends AutoDiscoveredHttpService 
{

    /**
     * Debug output here is guarded by isDebugEnabled so the string concatenation is skipped when
     * debug is off.
     */
    private final static Logger LOG = Logger
            .getLogger(AutoDiscoveredCreatesStatefulHttpService.class);

    /**
     * Keys are method names whose results are wrapped in a stateful proxy. Each value becomes the
     * proxy target, and the empty string means "use getObject()". Must not be null, because invoke
     * calls containsKey on every call.
     */
    private Map<String, Object> returnsStatefulMethodsMap = new HashMap<String, Object>(1);
    private Set<String> deletesStatefulMethods = new HashSet<String>();

    /**
     * Create a new
     * <code>AutoDiscoveredCreatesStatefulHttpService</code>
     * 
     * @see com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService#AutoDiscoveredHttpService()
     */
    public AutoDiscoveredCreatesStatefulHttpService() 
    {
        super();
    }

    /**
     * Create a new
     * <code>AutoDiscoveredCreatesStatefulHttpService</code>
     * 
     * @param policy A load balance policy.
     * @param serviceInterface A service interface.
     * 
     * @see com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService#AutoDiscoveredHttpService(LoadBalancePolicyInterface, String)
     */
    public AutoDiscoveredCreatesStatefulHttpService(LoadBalancePolicyInterface policy, String serviceInterface) 
    {
        super(policy, serviceInterface);
    }

    /**
     * Set an map of the methods names (key) which return/create stateful 
     * service objects along with their result types (value). If
     * a results type is not specified then it defaults to the types
     * in the actual service interface.
     * 
     * @param returnsStatefulMethodsMap An map with the  
     * method names (key) which return/create stateful 
     * service objects along with their return types (value).
     */
    public void setReturnsStatefulMethodsMap(Map<String, Object> returnsStatefulMethodsMap) 
    {
        // This replaces the default map rather than merging into it.
        this.returnsStatefulMethodsMap = returnsStatefulMethodsMap;

        if (LOG.isDebugEnabled()) {
            LOG.debug("AutoDiscovered Service returns stateful services");
        }
    }

    /**
     * Set an Set of the method names (key) which may 
     * delete this stateful service object.
     * 
     * @param methods This stateful service may be 
     * deleted by calling any combination of these methods.
     */
    public void setDeletesStatefulMethods(Set<String> methods) 
    {
        // A non-empty set here turns off the annotation scan, so only the names given count as
        // deleting.
        deletesStatefulMethods = methods;
    }

    /**
     * Initialise  the service.
     * 
     * @see com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() 
    {
        // The parent set-up runs first. The scan below reads getServiceInterface().
        super.afterPropertiesSet();
        
        // Scan through the service interfaces and [re]assign any
        // methods with annotations which imply they delete statefuls.
        if (deletesStatefulMethods.isEmpty())
        {
            Class<?> serviceInterface = getServiceInterface();
            // getMethods includes methods inherited from super-interfaces. Only the name is kept,
            // so every overload with that name counts as deleting.
            for(Method method : serviceInterface.getMethods())
            {
                if(method.isAnnotationPresent(DeletesStateful.class))
                    deletesStatefulMethods.add(method.getName());
            }
        }
    }

    /**
     * Invoke the remote service. 
     * <p>
     * Invocation examines the method-name for fetch/create methods and and delete methods.
     * In the case of fetch methods tracking is initialised and construction coordinated.
     * In the case of delete methods the locally held route is dropped.
     * Additionally, method invocations on the fetch object are tracked and methods which
     * delete the remote object are similarly treated.
     * 
     * @param mi Method to be intercepted.
     * @return Object Return the intercepted methods value.
     * @throws Throwable If something goes wrong.
     * 
     * @see com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService#invoke(MethodInvocation)
     */
    @Override
    public Object invoke(MethodInvocation mi) throws Throwable 
    {
        
        // If the method being invoked should return a stateful service, then
        // check the arguments to the method to see if the service is invoking
        // on a previously acquired stateful service. Usually this means the
        // arguments will include some reference to a service result, such
        // as a dropbox key.
        //
        // Set the StickyRandomPolicy.setSelectionTarget() so that the 
        // subsequent remote call will pick the right target.
        //
        URI dropBoxStatefulURI = null;
        // Look for a drop box key only when no target is already pinned on this thread, so a
        // target set by an enclosing stateful proxy wins.
        if ((returnsStatefulMethodsMap.containsKey(mi.getMethod().getName())) && 
        	(StickyRandomPolicy.getSelectionTarget() == null))
        {
        	boolean debugLogging = LOG.isDebugEnabled();
        	if (debugLogging)
        	{
        		LOG.debug("No selection target set for stateful return method, checking for dropbox keys for method invocation " + mi.getClass() + "." + mi.getMethod().getName());
        	}
        	Object[] args = mi.getArguments();
            // The first string argument that is a key and resolves to a URI decides the target.
            // Keys that resolve to null are skipped and the scan goes on.
            for (Object arg : args)
            {
            	if (arg instanceof String && DropBox.isKey((String) arg))
            	{
                	if (debugLogging)
                	{
                		LOG.debug("Found dropbox key '" + arg + "' for method invocation " + mi.getClass() + "." + mi.getMethod().getName());
                	}
            		dropBoxStatefulURI = DropBox.getStatefulServiceURI((String) arg);
                	if (dropBoxStatefulURI != null)
                	{
                    	if (debugLogging)
                    	{
                    		LOG.debug("Found dropbox URI " + dropBoxStatefulURI + " for method invocation " + mi.getClass() + "." + mi.getMethod().getName());
                    	}
                       	// This pins the next remote call to the node named in the key.
                       	StickyRandomPolicy.setSelectionTarget(dropBoxStatefulURI);
                       	break;
                	}
                }
            }            	
        }
        
        Object result = null;
        try
        {
            // The call sits inside try so a target set above is cleared even when the call throws.
            result = super.invoke(mi);    
        }
        finally
        {
           	// Only a target set by this method is cleared. A target set by a
           	// StatefulInvocationInterceptor is left for it to clear.
           	if (dropBoxStatefulURI != null)
        	{
                // We've made our remote method call on the dropbox URI, 
            	// so clear the selection target.
            	//
        		StickyRandomPolicy.clearSelectionTarget();
        	}        	
        }

        // If the method being invoked may delete the stateful service, then
        // remove the locally held route information, since the
        // stateful service no longer exists.
        //
        if (deletesStatefulMethods.contains(mi.getMethod().getName())) 
        {
            // This is reached only when the call returns normally, so a throwing delete keeps the
            // route. The id is the one bound on this thread by StatefulInvocationInterceptor.
            SessionRouteHolder.removeRouteIfPresent(StatefulServiceIdHolder.getId());
        }

        // If the method being invoked should return a stateful service, then
        // wrap the result in a proxy that will enforce stateful method calls
        // being executed onto the same selection-target URI.
        //
        if (returnsStatefulMethodsMap.containsKey(mi.getMethod().getName())) 
        {
            // The remote result itself is not returned. Only the id and the chosen node from this
            // call are kept, bound into the proxy.
            Object statefulObj = returnsStatefulMethodsMap.get(mi.getMethod().getName());
            
            // If no explicit return type is specified, then assume that the
            // return type is the same as the service type in the code. This
            // makes the most sense when generating proxies for objects which
            // usually return instances of themselves or instances of other objects
            // that implement the same interfaces.
            //
            if (statefulObj.equals(""))
                statefulObj = getObject();
            
            // The proxy interface is the method's declared return type, not the runtime class of
            // the result.
            Class<?> statefulClass = mi.getMethod().getReturnType();

            // This is the id of the newly created stateful object, left on this thread during
            // super.invoke.
            String statefulId = StatefulServiceResultIdHolder.getId();

            if (LOG.isDebugEnabled())
                LOG.debug("Got ID: " + statefulId);

            // This is the node that served the creating call, so every later call through the
            // proxy goes back to it.
            URI statefulURI = StickyRandomPolicy.getRandomChoice();

            if (LOG.isDebugEnabled())
                LOG.debug("Got URI: " + statefulURI);

            ProxyFactory factory = new ProxyFactory(statefulObj);
            factory.addInterface(statefulClass);

            MethodInterceptor interceptor = new StatefulInvocationInterceptor(statefulId, statefulURI);
            factory.addAdvice(interceptor);

            // Store the ID and URI of the stateful service locally so that we 
            // can detect client-side stateful method calls and ensure that they
            // go to the same remote instance. Once the reference is obtained
            // on the client-side, unless it is passed elsewhere and retrieved,
            // it will never expire.
            //
            // The @DeletesStateful mechanism may also be used to end the session
            // lifetime early (else it persists for the entire time that the
            // client continues to run).
            //
            SessionRouteHolder.putRoute(statefulId, statefulURI);

            return factory.getProxy();
        }

        // Just return the result of the super method call, since
        // we are not dealing with a stateful service result.
        //
        return result;
    }

    /**
     * Handles stateful calls.
     */
    private class StatefulInvocationInterceptor implements MethodInterceptor 
    {
        private String id = null;
        private URI uri = null;

        /**
         * Create a new
         * <code>StatefulInvocationInterceptor</code>.
         * 
         * @param id The remote service ID.
         * @param uri The remote service URI.
         */
        public StatefulInvocationInterceptor(String id, URI uri) 
        {
            this.id = id;
            this.uri = uri;
        }

        /**
         * Intercept all the stateful method calls and publish them on the 
         * remote service URI.
         * 
         * @param mi Method to intercept.
         * @return Object The result of the intercepted method call.
         * @throws Throwable if this goes wrong.
         * 
         * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
         */
        public Object invoke(MethodInvocation mi) throws Throwable 
        {
            try 
            {
                // Both thread-local values are set before proceeding so the remoting processors
                // for this call can read them. The finally clears both whatever happens, including
                // any value that was set before entry.
                StatefulServiceIdHolder.setId(id);

                if (LOG.isDebugEnabled())
                    LOG.debug("Set ID: " + id);

                StickyRandomPolicy.setSelectionTarget(uri);

                if (LOG.isDebugEnabled())
                    LOG.debug("Set URI: " + uri);

                return mi.proceed();
            } 
            finally 
            {
                StatefulServiceIdHolder.clear();
                StickyRandomPolicy.clearSelectionTarget();
            }
        }
    }

}

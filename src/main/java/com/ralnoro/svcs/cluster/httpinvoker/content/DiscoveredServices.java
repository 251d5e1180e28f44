package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.services.config.dao.ServiceAlias;
import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

/**
 * <p>DiscoveredServices is our wrapper that uses a ServiceURLDAO to locate and instantiate services each of
 * which support an object type.  This class is capable of retrieving services that WE provide as well as
 * services discovered in the cluster.
 * <p>When we have an object type, we check to see if there is a service alias.  If there is, then we collect
 * services according to the applied alias.
 * <p>If a service is not found, then null is returned.</p>
 *
 */
public class DiscoveredServices<T> implements DiscoveredServicesInterface<T>, BeanPostProcessor {
    private static final String SAS_AUTO_CONTENT_SERVICES = "/sas/auto/content/services/";
    private static final String SAS_AUTO_CONTENT_ALIASES = "/sas/auto/content/aliases/";
    /**
     * This is the logger category that debug output from this class appears under.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoDiscoveredHttpService.class);

    private HttpInvokerRequestExecutor executor;
    private LoadBalancePolicyInterface loadBalancePolicy;
    private Class<T> serviceInterface;
    private Map<String, T> serviceMap;
    /**
     * Filled only by postProcessAfterInitialization; never read from the DAO.
     */
    private HashMap<String, T> localServiceMap = new HashMap<String, T>();

    private ServiceURLDAO serviceURLDAO;

    public DiscoveredServices(Class<T> p_serviceInterface) {
        this.serviceInterface = p_serviceInterface;
    }

    /**
     * The ServiceURLDAO used to locate remote services in the cluster.  If this is not used
     * then only services provided locally will be collected when they implement the
     * service interface and are annotated with Content.
     * @param p_serviceURLDAO the DAO to set
     */
    public void setServiceURLDAO(ServiceURLDAO p_serviceURLDAO)
    {
        this.serviceURLDAO = p_serviceURLDAO;
    }

    public void setExecutor(HttpInvokerRequestExecutor executor) {
        this.executor = executor;
    }

    public void setLoadBalancePolicy(LoadBalancePolicyInterface loadBalancePolicy) {
        this.loadBalancePolicy = loadBalancePolicy;
    }

    /**
     * Get our service provider implementation for the given object type, following any aliases.
     * <p>If no services are found then null is returned.</p>
     * @param p_objectType the object type to get the service for
     * @return the service provider implementation or null
     */
    @Override
    public T getService(String p_objectType) {
        // Tracks the visited types for this one call, so alias chains never revisit a type.
        Set<String> objectTypes = new HashSet<String>(5);
        return getServiceForObjectType(objectTypes, p_objectType);
    }

    /**
     * Get a service using the recursive pattern for alias types
     * @param p_objectTypes the set of object types already visited
     * @param p_objectType the object type to get the service for
     * @return the service or null if no services are found
     */
    private T getServiceForObjectType(Set<String> p_objectTypes, String p_objectType) {
        // Marked visited before alias lookup, so a loop such as a -> b -> a stops at the second
        // visit of a.
        p_objectTypes.add(p_objectType);
        T service = getAliasedService(p_objectTypes, p_objectType);
        if (null != service) {
            return service;
        }

        // Local beans take precedence over remote services for the same type.
        service = localServiceMap.get(p_objectType);
        if (null != service) {
            return service;
        }

        // check the map for the service implementation to use
        service = this.getServiceMap(p_objectType).get(p_objectType);
        if (null != service) {
            return service;
        }

        // did not find service we might have just missed
        // an asynchronous load that just happed so try again.
        this.updateMap(p_objectType);
        // recheck for this very first load of the caller and it is an auto discovery thing
        service = this.getServiceMap(p_objectType).get(p_objectType);
        return service;
    }

    /**
     * Get the aliased service for the original object type assuming there is one.
     * @param p_objectTypes the set of already aliased object types -- used to protect against recursion in
     *                      the case of the possibility of data that has a loop in it.
     * @return the service or null if no services are found
     */
    private T getAliasedService(Set<String> p_objectTypes, String p_objectType) {
        T service = null;
        String aliasType = null;
        // does the service URL DAO exist?
        if (null != this.serviceURLDAO) {
            // build the service serviceAliasRequest
            ServiceAlias serviceAliasRequest = newServiceAlias(p_objectType);
            // lookup the service serviceAliasRequest
            ServiceAlias serviceAlias = this.serviceURLDAO.getAlias(serviceAliasRequest);
            if (null != serviceAlias) {
                aliasType = serviceAlias.getAliasType();
                // Alias targets already visited are skipped, and the lookup continues with this
                // type's own local and remote services.
                if (!p_objectTypes.contains(aliasType))
                {
                    p_objectTypes.add(p_objectType);
                    // get services genericized
                    service = this.getServiceForObjectType(p_objectTypes, aliasType);
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("A service alias was not found for: " + serviceAliasRequest.toString());
                }
            }
        }
        return service;
    }

    /**
     * we can get an async call before post process has been called thus if the
     * data is not in the map, then we instantiate first and update the map.
     */
    private synchronized void updateMap(String p_objectType) {
        List<ServiceURL> urls = this.getServiceURLsForContextServiceObjectType(p_objectType);

        if (LOGGER.isDebugEnabled()) {
            logServiceURLs(p_objectType, urls);
        }

        // if data does not exist in the map along with service URLs then instantiate the service and store
        if (0 < urls.size() && null == serviceMap.get(p_objectType)) {
            AutoDiscoveredContentService autoService = newAutoDiscoveredContentService(p_objectType);
            serviceMap.put(p_objectType, (T) autoService.getObject());
        }
    }

    /**
     * Constructing the map is very expensive in terms of both connection time and
     * reflection works just like the Lazy pattern does withe synchronized blocks and
     * non-null reference checking.  Only build the map when we actually look for results
     * and we've checked the local service list.
     */
    private synchronized Map<String, T> getServiceMap(String p_objectType)
    {
        if (null == serviceMap) {
            // allocate our very small initial capacity map
            serviceMap = Collections.synchronizedMap(new HashMap<String, T>(1));
            // how many urls?
            if (null != this.serviceURLDAO) {
                // Unlike getServiceURLsForContextServiceObjectType, this assumes the DAO never
                // returns null.
                List<ServiceURL> urls = this.serviceURLDAO.getServiceURLsForContextServiceObjectType(newServiceURL(p_objectType));

                if (LOGGER.isDebugEnabled()) {
                    logServiceURLs(p_objectType, urls);
                }
                // have some urls?
                if (!urls.isEmpty()) {
                    // we found urls and thus we need to configure our implementation using one set of URLS
                    // that are all of the interface type and all of the object type thus they can be one
                    // implementation - one per object type.
                    AutoDiscoveredContentService autoService = newAutoDiscoveredContentService(p_objectType);
                    serviceMap.put(p_objectType, (T) autoService.getObject());
                }
            }
        }
        return serviceMap;
    }

    /**
     * Log all of the locations where our service should be reachable.  This is
     * a fairly involved method and is a utility method used for consolidation
     * of code.
     * @param p_objectType the object type of the service
     * @param p_urls the service URLs to log
     */
    private void logServiceURLs(String p_objectType, List<ServiceURL> p_urls)
    {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder(256);
        sb.append("Context: ");
        sb.append(SAS_AUTO_CONTENT_SERVICES);
        sb.append(lineSeparator);
        sb.append("Interface: ");
        sb.append(this.serviceInterface);
        sb.append(lineSeparator);
        sb.append("Object Type: ");
        sb.append(p_objectType);
        sb.append(lineSeparator);
        sb.append("URLs: ");
        sb.append(lineSeparator);
        for (ServiceURL url : p_urls) {
            sb.append(url.getURL());
            sb.append(lineSeparator);
        }
        LOGGER.debug(sb.toString());
    }

    /**
     * Add a local service if it is of the type that we are interested in and it is annotated with
     * the {@link com.ralnoro.framework.annotation.services.Content} annotation so that we can
     * register it from here.  The service is registered under each of its annotated object types.
     * @param bean the bean to process
     * @param beanName the name of the bean as defined in the context
     * @throws org.springframework.beans.BeansException
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Matched on the bean itself, which may be an AOP proxy implementing the interface.
        if (serviceInterface.isInstance(bean))
        {
            Content content = getContentAnnotation(bean);
            if (content != null) {
                String[] objectTypes = content.objectTypes();

                // Throwing here fails context startup for a Content bean that lists no object
                // types.
                if (objectTypes == null || objectTypes.length == 0) {
                    throw new IllegalStateException("Services annotated with " +
                            "'Content' must include an objectType.");
                }
                // If two beans declare the same type, the one processed later wins.
                for ( String objectType : objectTypes ) {
                    localServiceMap.put(objectType, (T)bean);
                }
            }
        }
        return bean;
    }

    /**
     * Send the bean along unchanged
     * @param bean the bean being processed
     * @param beanName the name of the bean being processed
     * @throws org.springframework.beans.BeansException
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    /**
     * Instantiate a new ServiceAlias
     * @param objectType the object type to look up an alias for
     * @return the new ServiceAlias instance
     */
    private ServiceAlias newServiceAlias(final String objectType) {
        ServiceAlias serviceAliasRequest = new ServiceAlias();
        serviceAliasRequest.setObjectType(objectType);
        // Must use the same context and interface name ContentAliasPublisher stores under, or no
        // alias is ever found.
        serviceAliasRequest.setContext(SAS_AUTO_CONTENT_ALIASES);
        serviceAliasRequest.setServiceInterface(this.serviceInterface.getName());
        return serviceAliasRequest;
    }

    /**
     * Build a new ServiceURL given the requested object type that is used to qualify
     * the found response
     * @param objectType the requested object type
     * @return the new ServiceURL request
     */
    private ServiceURL newServiceURL(final String objectType) {
        ServiceURL request = new ServiceURL();
        request.setContext(SAS_AUTO_CONTENT_SERVICES);
        // The service key is the interface's fully qualified name, matching what the publisher
        // stores.
        request.setService(this.serviceInterface.getName());
        request.setObjectType(objectType);
        return request;
    }

    /**
     * Get the service URLs from the ServiceURLDAO if one is available.  Then return
     * an empty list if there are none to return.
     * @param p_objectType the type of the object to get service URLs for.
     * @return the list of service URLs to be discovered.  This can be empty, but
     * never null.
     */
    private List<ServiceURL> getServiceURLsForContextServiceObjectType(String p_objectType) {
        List<ServiceURL> urls = null;
        // do we have a configured DAO?
        if (null != this.serviceURLDAO) {
            // how many urls?
            urls = this.serviceURLDAO.getServiceURLsForContextServiceObjectType(newServiceURL(p_objectType));
        }
        // have no urls?
        if (null == urls) {
            // return an empty list
            urls = new ArrayList<ServiceURL>(0);
        }

        return urls;
    }

    /**
     * Create a new AutoDiscoveryService implementation with most settings in place
     * @return the new exposed service
     */
    private AutoDiscoveredContentService newAutoDiscoveredContentService(String objectType) {
        AutoDiscoveredContentService service = new AutoDiscoveredContentService();
        service.setServiceInterface(this.serviceInterface);
        service.setContentObjectType(objectType);
        service.setLoadBalancePolicy(this.loadBalancePolicy);
        service.setHttpInvokerRequestExecutor(this.executor);
        // Called last so it sees every property set above.
        service.afterPropertiesSet();

        return service;
    }

    private static Content getContentAnnotation(Object bean) {
        // Resolved through AOP proxies, so a Content annotation on the target class is found even
        // when the bean is a proxy.
        Class<?> clazz = AopProxyUtils.ultimateTargetClass(bean);
        return AnnotationUtils.findAnnotation(clazz, Content.class);
    }

}

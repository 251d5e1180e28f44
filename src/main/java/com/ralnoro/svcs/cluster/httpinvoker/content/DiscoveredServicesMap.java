package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.services.config.dao.ServiceAlias;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * <p>DiscoveredServicesMap is a wrapper that simply takes a map of services that serve
 * a single object type and one or more services aliases that route requests to instances
 * of the serivice map queried with different object types.
 * <p>When we have an object type, we check to see if there is a service alias.  If there is, then we collect
 * services according to the applied alias.
 * <p>If a service is not found, then null is returned.</p>
 *
 */
public class DiscoveredServicesMap<T> implements DiscoveredServicesInterface<T>, BeanPostProcessor {
    /**
     * Must equal ContentAliasPublisher.SAS_AUTO_CONTENT_ALIASES so DAO lookups see published
     * aliases.
     */
    private static final String SAS_AUTO_CONTENT_ALIASES = "/sas/auto/content/aliases/";

    /**
     * Plain HashMaps: writes come from setup and post-processing, with no locking here.
     */
    private final Map<String, T> services = new HashMap<String, T>();
    private final Map<String, String> aliases = new HashMap<String, String>();
    private Class<T> serviceInterface;
    private ServiceURLDAO serviceURLDAO;

    public DiscoveredServicesMap(Class<T> p_serviceInterface)
    {
        this.serviceInterface = p_serviceInterface;
    }

    /**
     * Set the complete set of services supported
     * @param p_services the services to keep a map of for search
     */
    public void setServices(Map< String, T> p_services)
    {
        // Replaces everything, including services already registered by
        // postProcessAfterInitialization.
        this.services.clear();
        this.services.putAll(p_services);
    }

    /**
     * Set the default service URL DAO assuming it is used otherwise this is not set.
     * @param p_serviceURLDAO the dao to set
     */
    public void setServiceURLDAO(ServiceURLDAO p_serviceURLDAO)
    {
        this.serviceURLDAO = p_serviceURLDAO;
    }

    /**
     * Add a service to this set
     * @param p_objectType what type of service is added
     * @param p_service the service to add to this set
     */
    public void addService(String p_objectType, T p_service)
    {
        this.services.put(p_objectType, p_service);
    }

    /**
     * Get an appropriate service for the given object type
     * @param p_objectType the object type to get the service for
     * @return the service or null
     */
    @Override
    public T getService(String p_objectType) {
        // check aliases for real type
        String realType = this.aliases.get(p_objectType);
        if (null == realType) {
            realType = this.getRealType(p_objectType);
            if (null == realType) {
                // No alias found means the type is looked up as itself.
                realType = p_objectType;
            }
        }
        // Only one alias hop is applied; an alias whose target is itself aliased is not followed
        // further.
        return this.services.get(realType);
    }

    /**
     * Get a list of supported object types that are either supported ar aliased to the
     * supported objects types
     * @return the list of supported object types
     */
    public Collection<String> getSupportedObjectTypes()
    {
        HashSet<String> ret = new HashSet<String>();
        ret.addAll(this.services.keySet());
        ret.addAll(this.aliases.keySet());
        return ret;
    }

    /**
     * Add a service if it is of the type that we are interested in and it is annotated with
     * the {@link com.ralnoro.framework.annotation.services.Content} annotation so that we can
     * register it from here.  The service is registered under each of its annotated object types.
     * Alias beans for our service interface are registered as aliases.
     * @param bean the bean to process
     * @param beanName the name of the bean as defined in the context
     * @throws org.springframework.beans.BeansException
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (this.serviceInterface.isInstance(bean))
        {
            Class<?> clazz = AopProxyUtils.ultimateTargetClass(bean);
            Content content =  AnnotationUtils.findAnnotation(clazz, Content.class);
            if (content != null) {
                String[] objectTypes = content.objectTypes();

                if (objectTypes == null || objectTypes.length == 0) {
                    throw new IllegalStateException("Services annotated with " +
                            "'Content' must include an objectType.");
                }
                // If two beans declare the same type, the one processed later wins.
                for ( String objectType : objectTypes ) {
                    this.services.put(objectType, (T)bean);
                }
            }
        }
        else if (this.isAliased(bean)) {
            // Aliased bean, register it
            ContentAliasExporter cae = (ContentAliasExporter) bean;
            // Aliases for other interfaces are ignored, so one alias bean serves only the map
            // whose interface it names.
            if (this.serviceInterface.getName().equals(cae.getServiceInterface())) {
                // Apply the alias
                this.aliases.put(cae.getObjectType(), cae.getAliasType());
            }
        }
        return bean;
    }

    /**
     * Is the bean aliasable - currently only ContentAliasExporter objects are aliasable.
     * @param bean the bean in question
     * @return true if the bean is a ContentAliasExporter
     */
    private boolean isAliased(Object bean)
    {
        return ClassUtils.isAssignable(ContentAliasExporter.class, bean.getClass());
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
     * Use the service URL DAO to get a real type of the incoming type.
     * @param p_objectType the incoming object type
     * @return the aliased object type or null when no alias is found
     */
	private String getRealType(String p_objectType)
	{
		String realType = null;
        // is the object type useful?
        if (null != p_objectType) {
            // is there a URLDAO available?
		    if (null != this.serviceURLDAO)
		    {
			    ServiceAlias serviceAlias = this.serviceURLDAO.getAlias(newServiceAlias(p_objectType));
			    if (null != serviceAlias) {
				    realType = serviceAlias.getAliasType();
			    }
		    }
        }
		return realType;
	}

    /**
     * Instantiate a new ServiceAlias
     * @param objectType the object type to look up an alias for
     * @return the new ServiceAlias instance
     */
    private ServiceAlias newServiceAlias(final String objectType) {
        ServiceAlias serviceAliasRequest = new ServiceAlias();
        serviceAliasRequest.setContext(SAS_AUTO_CONTENT_ALIASES);
        serviceAliasRequest.setObjectType(objectType);
        serviceAliasRequest.setServiceInterface(this.serviceInterface.getName());
        return serviceAliasRequest;
    }
}

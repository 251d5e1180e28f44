package com.ralnoro.svcs.cluster.httpinvoker.content;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.svcs.cluster.httpinvoker.ServicePublisher;

import java.util.Date;

import org.springframework.util.ClassUtils;

/**
 * <p> ContentServicePublisher detects services that are ready to publish and then publishes
 * them. Services are published if the bean is assignable to the
 * AutoDiscoveredContentServiceExporter interface.
 * <p> The published information uses the CONTENT_SERVICE_PREFIX constant. Then publishes it to the CM.
 * <p> A bean is detected as a ready to publish exported bean then <code>isPublishable</code> should
 * return true for that published bean.
 * <p> The AutoDiscoveredContentServiceExporter interface is used to designate that the target bean be published
 * as an exported bean for auto discovery in the cluster.
 *
 */
public class ContentServicePublisher extends ServicePublisher {
    /**
     * Must equal SAS_AUTO_CONTENT_SERVICES in DiscoveredServices, which queries the DAO under this
     * context.
     */
    private static final String CONTENT_SERVICE_PREFIX = "/sas/auto/content/services/";

    public ContentServicePublisher() {
        super(CONTENT_SERVICE_PREFIX);
    }

    /**
     * Used to build a new object type aware ServiceURL object
     * @param p_bean should not be null
     * @param p_beanName should not be null
     * @param p_updated the time of the exported service
     * @return the new ServiceURL
     */
    @Override
    public ServiceURL newServiceURL(Object p_bean, String p_beanName, Date p_updated) {
        // Same as the base URL but with the object type attached, so clients can select an
        // implementation per type.
        return newContentServiceURL(
                getServiceInterface(p_bean, p_beanName),
                getServletContext(),
                getServletName(p_bean, p_beanName),
                p_updated,
                this.getPublishContext(),
                getObjectType(p_bean));
    }

    /**
     * Get a key used to store the exported bean in an internal HashMap
     * @param p_bean the bean to get the key for
     * @param p_beanName the name of the bean as defined in the Spring context
     * @return the key for internal use
     */
    @Override
    protected String makeKey(Object p_bean, String p_beanName) {
        // The cast assumes the bean passed isPublishable; any other bean throws
        // ClassCastException.
        AutoDiscoveredContentServiceExporter exporter = (AutoDiscoveredContentServiceExporter) p_bean;
        return getKey(exporter.getServiceInterfaceName(), exporter.getObjectType());
    }

    /**
     * Get the service interface
     * @param p_bean the bean to use for the service interface
     * @param p_beanName the name of the bean in the spring context
     * @return the interface to get the service for
     */
    @Override
    protected String getServiceInterface(Object p_bean, String p_beanName) {
        // Taken from the exporter rather than from the bean's class, so the published interface is
        // whatever the exporter declares.
        AutoDiscoveredContentServiceExporter exporter = (AutoDiscoveredContentServiceExporter) p_bean;
        return exporter.getServiceInterfaceName();
    }

    /**
     * Get the object type call back for service selection
     * @param p_bean used to query the object type from
     * @return the object type to select for, should not be null.
     */
    protected String getObjectType(Object p_bean) {
        AutoDiscoveredContentServiceExporter exporter = (AutoDiscoveredContentServiceExporter) p_bean;
        return exporter.getObjectType();
    }

    /**
     * Is the bean an exportable bean?
     * @param bean the bean to check
     * @param p_beanName the name of the bean to check
     * @return true if the bean is an exportable bean
     */
    @Override
    protected boolean isPublishable(Object bean, String p_beanName)
    {
        // Subclasses and implementors of AutoDiscoveredContentServiceExporter count as
        // publishable.
        return ClassUtils.isAssignable(AutoDiscoveredContentServiceExporter.class, bean.getClass());
    }

    /**
     * Utility to actually build the URL needed to access the exported bean
     * @param bean the bean loaded by spring to make the URL from
     * @param p_beanName the name of the bean
     * @return the URL "protocol://host:port" followed by the context and the bean name
     */
    @Override
    protected String makeUrl(Object bean, String p_beanName)
    {
        StringBuilder buf = new StringBuilder(128);
        buf.append(this.getProtocol());
        buf.append("://");
        buf.append(this.getHost()).append(':').append(this.getPort());
        buf.append(this.getContext()).append(p_beanName);
        return buf.toString();
    }

    /**
     * Get a composed string of the interface + object type using the "-" character as a separator
     * @param p_serviceInterface the service interface
     * @param p_objectType the object type
     * @return a key string suitable for key lookup
     */
    protected static String getKey(String p_serviceInterface, String p_objectType) {
        // A null object type is appended as the text "null" rather than failing.
        return (CONTENT_SERVICE_PREFIX + p_serviceInterface + '-' + p_objectType);
    }


    /**
     * Create a new ServiceURL for our publishing
     * @param p_serviceInterface the service interface name
     * @param p_servletContext the servlet context
     * @param p_servletName the servlet name
     * @param p_updated the update time
     * @param p_context the publish context
     * @param p_objectType the object type
     * @return the new ServiceURL
     */
    public static ServiceURL newContentServiceURL(String p_serviceInterface, String p_servletContext, String p_servletName, Date p_updated, String p_context, String p_objectType) {
        ServiceURL url = new ServiceURL( p_serviceInterface, p_servletContext, p_servletName, p_updated, p_context );
        // The object type is set after construction because the five-argument constructor has no
        // slot for it.
        url.setObjectType(p_objectType);
        return url;
    }
}

/*
 * Publishes beans that are AutoDiscoveredHttpServiceExporter instances as ServiceURL records
 * through a ServiceURLDAO, and deletes a bean's record when the bean is destroyed. When the bean
 * factory is post-processed, it registers an availability-check exporter and starts a daemon
 * thread. That thread calls the exporter over HTTP at this process's own address until it answers
 * true, and only then publishes every bean in the application context. Each record holds the
 * exporter's interface name, the servlet context URL, the servlet name and the publish context.
 * Without a DAO, no records are written or deleted.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.Publisher;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanIsAbstractException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.util.ClassUtils;

public class ServicePublisher 
extends Publisher 
implements DestructionAwareBeanPostProcessor, ApplicationContextAware, BeanFactoryPostProcessor {

	/**
	 * Default publish context, and the prefix of keys built by makeKey.
	 */
	public final static String SAS_AUTO_SERVICES = "/sas/auto/services/";
	public static final String SERVICE_PREFIX = SAS_AUTO_SERVICES;

	private final static Logger LOGGER = Logger.getLogger(ServicePublisher.class);
	private static final String URL_TOKEN = "/";
	/**
	 * Publish context stored in each record; only a constructor sets it, and it is separate from
	 * the getContext value used by getServletContext.
	 */
	private String _context;
	private ServiceURLDAO serviceURLDAO;
	private ApplicationContext applicationContext;

	public ServicePublisher()
	{
		_context = SERVICE_PREFIX;
	}

	public ServicePublisher(String context) {
		_context = context;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setServiceURLDAO(ServiceURLDAO serviceURLDAO)
	{
		this.serviceURLDAO = serviceURLDAO;
	}

	/**
	 * The four deprecated setters each log a warning and forward to the matching Publisher setter.
	 */
	public void setLocalIpAddress(String localIpAddress) {
	    LOGGER.warn("### setLocalIpAddress is deprecated. Use setHost instead. ###");
		setHost(localIpAddress);
	}

	public void setLocalPort(String localPort) {
        LOGGER.warn("### setLocalPort is deprecated. Use setPort instead. ###");
		setPort(localPort);
	}

	public void setLocalProtocol(String localProtocol) {
        LOGGER.warn("### setLocalProtocol is deprecated. Use setProtocol instead. ###");
		setProtocol(localProtocol);
	}

	public void setServiceContext(String serviceContext)
	{
		LOGGER.warn("### setServiceContext is deprecated. Use setContext instead. ###");
		setContext(serviceContext);
	}

	public ServiceURL newServiceURL(Object bean, String beanName, Date date)
	{
		// The bean must be an AutoDiscoveredHttpServiceExporter, or the cast in
		// getServiceInterface fails; the servlet is the bean name unless getServletName is
		// overridden.
		return newServiceURL(
				getServiceInterface(bean, beanName),
				getServletContext(),
				getServletName(bean, beanName),
				date,
				getPublishContext());
	}

	public void postProcessBeanFactory(
			ConfigurableListableBeanFactory factory) throws BeansException 
	{
		/*
		 * Register the service that checks our availability, if not already present.
		 */
		if (!factory.containsBean("/availabilityCheck")) {
			// Configured and initialized by hand because registerSingleton adds a ready instance
			// without running the factory's lifecycle callbacks on it.
			HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
			exporter.setServiceInterface(AvailabilityInterface.class);
			exporter.setService(new AvailabilityService());
			exporter.afterPropertiesSet();
			factory.registerSingleton("/availabilityCheck", exporter);
		}

		// Publishing waits until this process answers its own availability call; after each failed
		// call the thread sleeps 10 seconds before trying again.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				final HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
				proxy.setServiceInterface(AvailabilityInterface.class);
				proxy.setServiceUrl(getServletContext() + "/availabilityCheck");
				proxy.afterPropertiesSet();

				final AvailabilityInterface availability = (AvailabilityInterface) proxy
						.getObject();
				boolean available = false;
				while (!available) {
					try {
						available = availability.check();
					} catch (Exception e) {
						// Can't connect to myself, try again...
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
						}
					}
				}

				// At this point, the availability check says we can publish ourselves.
				publish();
			}

		});
		// Daemon, so a thread that is still polling does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	public void postProcessBeforeDestruction(Object bean, String beanName)
	throws BeansException {
		// Rebuilds the record identity with a null timestamp so that removeServiceURL can delete
		// it.
		if (isPublishable(bean, beanName)) {
			if (null != serviceURLDAO) {
				ServiceURL serviceURL = newServiceURL(bean, beanName, null);

				removeServiceURL(serviceURL);
			}
		}
	}

	public Object postProcessAfterInitialization(Object bean, String beanName)
	throws BeansException {
		// Beans pass through unchanged, here and before initialization; publishing happens on the
		// background thread, not per bean.
		return bean;
	}

	public void publish() {

		// getBean also creates lazy and prototype beans, so every non-abstract definition is
		// instantiated before isPublishable checks it.
		final String[] names = applicationContext.getBeanDefinitionNames();
		for (String name : names) {
			try {
				publish(applicationContext.getBean(name), name);
			} catch (BeanIsAbstractException e) {
				// An abstract definition is only a template for other beans.
			}
		}

	}

	public void publish(Object bean, String beanName) {
		if (isPublishable(bean, beanName)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Publishing service from bean, " + beanName);
			}

			if (null != serviceURLDAO) {
				// The timestamp is null here; addServiceURL stamps a new record with the current
				// time.
				ServiceURL serviceURL = newServiceURL(bean, beanName, null);

				addServiceURL(serviceURL);
			}
		}
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName)
	throws BeansException {
		return bean;
	}

	protected String makeUrl(Object bean, String beanName)
	{
		String servletContext = getServletContext();
		// The extra one in the capacity makes room for a slash that may be added.
		StringBuilder buf = new StringBuilder(servletContext.length()
				+ beanName.length() + 1);
		buf.append(servletContext);

		/*
		 * This tries to be smart about adding a '/' after the serviceContext but
		 * before the beanName when constructing the full URL. If the
		 * serviceContext ends with a '/' or the beanName begins with a '/', we
		 * don't add the '/'.
		 */
		if (!servletContext.endsWith(URL_TOKEN) && !beanName.startsWith(URL_TOKEN)) {
			buf.append(URL_TOKEN);
		}

		buf.append(getServletName(bean, beanName));

		return buf.toString();
	}

	protected String makeKey(Object bean, String beanName)
	{
		// For example, the interface com.x.Foo gives /sas/auto/services/com.x.Foo.
		return SERVICE_PREFIX + getServiceInterface(bean, beanName);
	}

	protected String getServiceInterface(Object bean, String beanName)
	{
		// Callers check isPublishable first; any other bean type throws ClassCastException here.
		AutoDiscoveredHttpServiceExporter exporter =
			(AutoDiscoveredHttpServiceExporter) bean;
		return exporter.getServiceInterfaceName();
	}

	protected boolean isPublishable(Object bean, String beanName)
	{
		// True when the bean's class is the exporter class or a subclass of it.
		return ClassUtils.isAssignable(AutoDiscoveredHttpServiceExporter.class, bean.getClass());
	}

	protected String getServletContext()
	{
		/*
		 * Builds protocol://host:port followed by the context.
		 */
		StringBuilder buf = new StringBuilder(128);
		buf.append(getProtocol());
		buf.append("://");
		buf.append(getHost()).append(':').append(getPort());

		buf.append(getContext());
		return buf.toString();
	}

	/**
	 * By default, returns the beanName.
	 * @param bean
	 * @param beanName
	 */
	protected String getServletName(Object bean, String beanName) {
		return beanName;
	}
	
	/*
	 * Adds the serviceURL, or updates it if it already exists; returns the DAO's result
	 */
	protected boolean addServiceURL(ServiceURL request)
	{
		boolean wasAdded = false;
		if (null != serviceURLDAO) {
			// No matching record means insert; otherwise the existing record is updated.
			ServiceURL serviceURL = serviceURLDAO.getServiceURL(request);

			if (null == serviceURL) {
				// The request's fields are copied into a fresh record stamped with the current
				// time, instead of storing the request itself.
				ServiceURL addServiceURL = new ServiceURL();
				addServiceURL.setContext(request.getContext());
				addServiceURL.setService(request.getService());
				addServiceURL.setServlet(request.getServlet());
				addServiceURL.setServletContext(request.getServletContext());
				addServiceURL.setObjectType(request.getObjectType());
				addServiceURL.setUpdatedDTTM(new Date());

				wasAdded = serviceURLDAO.addServiceURL(addServiceURL);
				serviceURL = addServiceURL;
			} else {
				// The stored record fetched above is passed back, not the request.
				wasAdded = serviceURLDAO.updateServiceURL(serviceURL);
			}

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Published service at: " + serviceURL.toString());
			}
		}

		return wasAdded;
	}

	/*
	 * Returns true if the serviceURL was deleted from ServiceURL, otherwise
	 * false
	 */
	protected boolean removeServiceURL(ServiceURL request) {
		boolean wasDeleted = false;

		if (null != serviceURLDAO) {
			// The record to delete is rebuilt from the request's service, servlet context and
			// servlet, with a null timestamp and this publisher's context.
			ServiceURL serviceURL = newServiceURL(
					request.getService(),
					request.getServletContext(),
					request.getServlet(),
					null,
					getPublishContext());
			wasDeleted = serviceURLDAO.delete(serviceURL);

			// Logs only when the DAO reports a deletion.
			if (wasDeleted && LOGGER.isInfoEnabled()) {
				LOGGER.info("Unpublished service at: " + serviceURL.toString());
			}
		}

		return wasDeleted;
	}

	protected String getPublishContext()
	{
		return _context;
	}

	public static ServiceURL newServiceURL(String service, String servletContext, String servlet, Date updatedDTTM, String context)
	{
		// Static factory used by both instance paths that build records.
		return new ServiceURL(service, servletContext, servlet, updatedDTTM, context);
	}
}

package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.StatefulObjectFactory;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.remoting.support.DefaultRemoteInvocationExecutor;

/**
 * To leverage the {@link Publishable} annotation in Spring beans you must
 * declare this bean post processor in your application context. Services that
 * are annotated with {@link Publishable} are examined, and the interfaces
 * specified are published with a builtin exporter and attributes as appropriate.
 * 
 */
public class PublishableServiceAnnotationPostProcessor implements BeanFactoryPostProcessor {
	
	/**
	 * Every exporter registered below references the executor under this name.
	 */
	private static final String REMOTE_EXECUTOR_BEAN_NAME
		= "com.ralnoro.svcs.remote.executor";
	
	private static final Logger logger
		= Logger.getLogger(PublishableServiceAnnotationPostProcessor.class);
	
	private RootBeanClassProvider rootClassProvider
		= new DefaultRootBeanClassProvider();
	
	private SupplementalBeanDataProvider idProvider
		= new DefaultSupplementalBeanDataProvider();

    private PublishableServiceScanner scanner
    	= new DefaultPublishableServiceScanner();

    private String excludedPackage;
    
    /**
     * The keys are not consulted when processing. Since this is a HashMap, the order in which
     * processors run is unspecified.
     */
    private Map<Class<? extends Annotation>, PublishAnnotationProcessor> processors
    	= new HashMap<Class<? extends Annotation>, PublishAnnotationProcessor>();
    
    /**
     * Set an alternate publishable service scanner.
     * 
     *
     * @param scanner The scanner.
     */
    public void setScanner(PublishableServiceScanner scanner) {
        this.scanner = scanner;
    }
    
    /**
     * Set an alternate bean id provider.
     * 
     *
     * @param beanIdProvider The provider.
     */
    public void setIdProvider(SupplementalBeanDataProvider beanIdProvider) {
        this.idProvider = beanIdProvider;
    }

    public void setRootClassProvider(RootBeanClassProvider provider) {
    	this.rootClassProvider = provider;
    }
    
    
    
    /**
     * Set a package or package name prefix to exclude publication for.  For example,
     * if <code>com.ralnoro.services</code> is set up as the exclusion, beans
     * that have publication related annotations on interfaces prefixed by that
     * string will not be exported.
     * 
     *
     * @param excludedPackage The excluded package.
     */
    public void setExcludedPackage(String excludedPackage) {
        this.excludedPackage = excludedPackage;
    }
    
    /** Constructs a new post processor. Loads relavent processors. */
    public PublishableServiceAnnotationPostProcessor() {
    	processors.put(StatefulObjectFactory.class, new StatefulAnnotationProcessor());
    	processors.put(Content.class, new ContentAnnotationProcessor());
    }

    /**
     * Registers one exporter per published interface and supplemental id. Interface com.x.Foo with
     * object types "a" and "b" gives "/com.x.Foo-a" and "/com.x.Foo-b", while a non-content
     * interface gives "/com.x.Foo".
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		boolean debug = logger.isDebugEnabled();
		
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
		
		BeanDefinitionBuilder executorBuilder
			= BeanDefinitionBuilder.rootBeanDefinition(DefaultRemoteInvocationExecutor.class);

		// The executor is registered on every call, before any scanning. A second definition under
		// the same name is handled by the registry's override policy.
		registry.registerBeanDefinition(REMOTE_EXECUTOR_BEAN_NAME, executorBuilder.getBeanDefinition());		
		
		Set<PublishableServiceMetadata> services = scanner.findAutoPublishedServices(beanFactory);
		if(debug) logger.debug("Found " + services.size() + " services to publish.");
		for (PublishableServiceMetadata metadata : services) {
			if(debug) logger.debug("Processing " + metadata.beanName + " service.");
			
			for (Class<?> iface : metadata.getPublishedInterfaces()) {
				String interfaceName = iface.getName();
				if(debug) logger.debug("  interface: " + interfaceName);
				
				// This is a plain prefix match on the interface name, so "com.a" also excludes
				// "com.ab.Foo".
				if ((null != excludedPackage) && interfaceName.startsWith(excludedPackage)) {
					logger.debug("Excluding interface publication due to rule: " + interfaceName);
					continue;
				}
				
				String[] ids = idProvider.getSupplementalData(metadata, iface);
				
						
				for(String id : ids) {
					BeanDefinitionBuilder exporterBuilder
						= BeanDefinitionBuilder.rootBeanDefinition(rootClassProvider.getRootBeanClass(metadata, iface));
	
					exporterBuilder.addPropertyValue("serviceInterface", interfaceName);
					// This is a reference by name, so the service is resolved only when the
					// exporter is created.
					exporterBuilder.addPropertyReference("service", metadata.beanName);
					exporterBuilder.addPropertyReference("remoteInvocationExecutor",
														 REMOTE_EXECUTOR_BEAN_NAME);
	
					for(Map.Entry<Class<? extends Annotation>, PublishAnnotationProcessor> entry : processors.entrySet()) {
						PublishAnnotationProcessor processor = entry.getValue();
						if(processor.requiresProcessing(metadata, iface)) {
							processor.process(metadata, exporterBuilder, registry, iface, id);
						}
					}
	
	
					// The leading slash gives a bean name in URL form, as used by Spring's
					// bean-name URL handler mapping.
					String beanId = "/" + interfaceName;
					if(!"".equals(id)) beanId += "-" + id;
					
					BeanDefinitionHolder holder = new BeanDefinitionHolder(exporterBuilder.getBeanDefinition(), beanId);
					BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
				}
			}
		}
    }
}

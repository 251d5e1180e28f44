/*
 * Contract for hooks that adjust an exporter definition. requiresProcessing decides whether
 * process is called for a given service and interface.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Interface for class publication annotation processors.
 * 
 */
public interface PublishAnnotationProcessor {
	public void process(PublishableServiceMetadata metadata,
						BeanDefinitionBuilder builder,
						BeanDefinitionRegistry beanFactory,
						Class<?> publishedInterface,
						String baseId);
	
	/**
	 * Called before process for each exporter id.
	 */
	public boolean requiresProcessing(PublishableServiceMetadata metadata,
									  Class<?> publishedInterface);
}

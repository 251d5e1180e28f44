/*
 * Chooses the content exporter class when the bean carries Content and the interface carries
 * ContentInterface; otherwise it chooses the plain HTTP exporter class.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.ContentInterface;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpServiceExporter;
import com.ralnoro.svcs.cluster.httpinvoker.content.AutoDiscoveredContentServiceExporter;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * Default class provider.
 * 
 */
public class DefaultRootBeanClassProvider implements RootBeanClassProvider {

	public Class<?> getRootBeanClass(PublishableServiceMetadata metadata,
									 Class<?> iface) {
		// Both annotations are searched through the type hierarchy by findAnnotation.
		if(metadata.hasAnnotation(Content.class) 
		   && null != AnnotationUtils.findAnnotation(iface,
													 ContentInterface.class)) {
			return AutoDiscoveredContentServiceExporter.class;
		} else {
			return AutoDiscoveredHttpServiceExporter.class;
		}
	}
}

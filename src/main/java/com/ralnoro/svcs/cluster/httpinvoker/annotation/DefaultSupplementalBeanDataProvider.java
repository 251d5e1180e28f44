/*
 * Returns the Content objectTypes for content interfaces, so that one exporter is built per type.
 * Otherwise it returns a single empty string.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.ContentInterface;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * Default base bean id provider.
 * 
 */
public class DefaultSupplementalBeanDataProvider implements SupplementalBeanDataProvider {
	
	public String[] getSupplementalData(PublishableServiceMetadata metadata,
										Class<?> iface) {
		
		if(metadata.hasAnnotation(Content.class)) {
			Content c = AnnotationUtils.findAnnotation(metadata.beanType,
													   Content.class);
			ContentInterface ci = AnnotationUtils.findAnnotation(iface,
																 ContentInterface.class);
			// An empty objectTypes array here yields no exporters for this interface.
			if(null != ci) return c.objectTypes();
		}
        
		
		// The single empty id means exactly one exporter, whose bean id gets no suffix.
		return new String[] { "" };
	}
}

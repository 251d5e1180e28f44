/*
 * Sets the exporter's objectType property from the per-id value, but only for beans annotated with
 * Content whose published interface carries ContentInterface.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.framework.annotation.services.ContentInterface;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Puts the content in the bean if it is {@link Content}.
 * 
 */
public class ContentAnnotationProcessor implements PublishAnnotationProcessor {
    public void process(PublishableServiceMetadata metadata, BeanDefinitionBuilder builder,
            BeanDefinitionRegistry registry, Class<?> iface, String data) {
        // The data value comes from the supplemental provider's ids. A null or blank value fails
        // the whole post-processing step instead of producing an exporter without a type.
        if ((null != data) && (data.trim().length() != 0)) {
            builder.addPropertyValue("objectType", data);
        }
        else {
            throw new IllegalStateException("Services annotated with 'Content' must include an objectType.");
        }
    }

    /**
     * This is the same test DefaultRootBeanClassProvider uses to choose the content exporter
     * class.
     */
    public boolean requiresProcessing(PublishableServiceMetadata metadata, Class<?> iface) {
        return metadata.hasAnnotation(Content.class)
                && null != AnnotationUtils.findAnnotation(iface, ContentInterface.class);
    }
}

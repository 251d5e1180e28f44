package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Interface for finding published services in a bean factory.
 * 
 */
public interface PublishableServiceScanner {
    /**
     * Each returned entry leads the post-processor to register one or more exporter beans.
     */
    public Set<PublishableServiceMetadata> findAutoPublishedServices(ConfigurableListableBeanFactory beanFactory);
}
